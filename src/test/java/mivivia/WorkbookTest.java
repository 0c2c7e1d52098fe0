package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import jxl.Cell;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The files the main window writes from what was read: the workbook of the selected rows, the
 * exported graph and the printed page.
 */
public class WorkbookTest {

	/**
	 * Sample row i is at START + i * tSample, so with tSample 2 row 1 is START + 2 and row 3 is
	 * START + 6.
	 */
	private static final long START = MeterImageBuilder.time("2015-06-01 10:00:00");
	private static final Date SNAP0 = at(MeterImageBuilder.time("2015-06-01 09:45:10"));
	/**
	 * The first snapshot's maximum time, different from its own time so that tMax and dMax show
	 * it.
	 */
	private static final Date MAX0 = at(MeterImageBuilder.time("2015-06-01 09:44:00"));
	private static final Date SNAP2 = at(MeterImageBuilder.time("2015-06-02 14:20:05"));
	private static MiviViaJFrame frame;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An E-field monitoring in V/m (the default table maps raw to whole numbers) whose samples
	 * have ISO 7, 17, 7, 23, so the moving RMS over tAvg / tSample = 2 samples is n/a, n/a, 13,
	 * 17; three snapshots, the last without a good average; temperatures shown in °F. It is read
	 * on the Snapshots tab, and the read shows the Monitoring tab with its plot painted.
	 */
	@BeforeClass
	public static void readImage() throws Exception {
		MeterImageBuilder image = new MeterImageBuilder();
		MeterImageBuilder.Monitoring m = image.addMonitoring(0x8207, 11, "E", START);
		m.tSample = 2;
		m.tAvg = 4;
		m.sample(2, 3, 6, 22.5f).sample(8, 9, 12, 22.5f).sample(2, 3, 6, 22.5f).sample(3, 6, 22, 22.5f);
		// Axes 3, 4 and 12 give ISO 13 in the sheet; eavg and emax are then set apart from it.
		MeterImageBuilder.Snapshot s = image.addSnapshot(0x8207, 11, SNAP0.getTime() / 1000, 3, 4, 12);
		s.eavg = 10.5f;
		s.emax = 20.25f;
		s.dateMax = MAX0.getTime() / 1000;
		s.tavg = 8;
		// 22.5 °C shows as 22.5 * 1.8 + 32 = 72.5 °F; the other snapshots keep the builder's 23.0,
		// shown as 73.4.
		s.temper = 22.5f;
		s.filter = true;
		image.addSnapshot(0x8207, 11, MeterImageBuilder.time("2015-06-01 11:00:00"), 1, 1, 1);
		// Its Emax stays the magnitude 7 and its dateMax its own time, as the sheet checks.
		image.addSnapshot(0x8207, 11, SNAP2.getTime() / 1000, 2, 3, 6).avgGood = false;
		image.install();
		frame = Dialogs.frame();
		SwingUtilities.invokeAndWait(() -> {
			MiviViaJFrame.eFieldUnit = 0;
			MiviViaJFrame.temperatureUnit = 1;
			frame.dailyAvgCheckBox.setSelected(false);
			((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, MiviViaJFrame.dataTable)).setSelectedIndex(1);
		});
		Dialogs.take(0);
		// Cleared so that the wait below ends only once this read has set a meter.
		MiviViaJFrame.meter = null;
		Dialogs.click(frame::dispatchOpenEvent);
		Dialogs.waitFor(() -> MiviViaJFrame.meter != null);
		// The read shows no message.
		assertEquals(Collections.emptyList(), Dialogs.take(0));
		assertEquals(4, MiviViaJFrame.dataTable.getRowCount());
		assertEquals(3, frame.snapshotTable.getRowCount());
		Dialogs.waitFor(() -> frame.plotPanel.isShowing());
		// Painted now so that the graph and print tests start from a drawn plot.
		SwingUtilities.invokeAndWait(() -> frame.plotPanel.paintImmediately(frame.plotPanel.getVisibleRect()));
	}

	@AfterClass
	public static void defaultUnits() {
		// Puts the temperature unit back to 0 for later test classes.
		MiviViaJFrame.temperatureUnit = 0;
	}

	/**
	 * Save Workbook writes the selected samples (rows 1 and 3) and snapshots (0 and 2) on two
	 * sheets: headers with the probe's and the temperature unit, each row's time and values
	 * converted as shown, n/a where there is no average, and nothing of the other rows.
	 */
	@Test
	public void workbookHoldsTheSelectedRows() throws Exception {
		select(new int[] {1, 3}, new int[] {0, 2});
		Workbook book = save(tmp.newFile("book.xls"));
		assertEquals(2, book.getNumberOfSheets());

		Sheet samples = book.getSheet(0);
		assertEquals("Monitoring", samples.getName());
		cells(samples, 3, 0, "Nsample", 4, null, "Tsample(s)", 2, null, "Tavg(s)", 4);
		cells(samples, 5, 0, "Time", "Date", "X (V/m)", "Y (V/m)", "Z (V/m)", "Iso (V/m)", "Avg (V/m)", "T (°F)");
		cells(samples, 6, 0, at(START + 2), at(START + 2), 8, 9, 12, 17, "n/a", 72.5);
		cells(samples, 7, 0, at(START + 6), at(START + 6), 3, 6, 22, 23, 17, 72.5);
		// Rows 0-5 are headers, then one row for each selected sample, so two selected rows give
		// 8.
		assertEquals(8, samples.getRows());
		assertEquals("hh.mm.ss", samples.getCell(0, 6).getCellFormat().getFormat().getFormatString());
		assertEquals("dd/MM/yy", samples.getCell(1, 6).getCellFormat().getFormat().getFormatString());

		Sheet snapshots = book.getSheet(1);
		assertEquals("Snapshots", snapshots.getName());
		cells(snapshots, 2, 0, "Time", "Date", "X", "Y", "Z", "Iso", "Avg", "Tavg(s)", "Max", "tMax", "dMax", "T (°F)",
				"Filter", "Probe", "Gps", "Unit");
		cells(snapshots, 3, 0, SNAP0, SNAP0, 3, 4, 12, 13, 10.5, 8, 20.25, MAX0, MAX0, 72.5, "On", null, "Off", "V/m");
		// Without a good average the Avg cell is n/a; the checked cells end at Filter.
		cells(snapshots, 4, 0, SNAP2, SNAP2, 2, 3, 6, 7, "n/a", 6, 7, SNAP2, SNAP2, 73.4, "Off");
		assertEquals(5, snapshots.getRows());
		book.close();
	}

	/**
	 * Switching tabs between the two selections keeps both and the plot: the workbook holds both
	 * sheets, and Export Graph works from the Snapshots tab.
	 */
	@Test
	public void tabSwitchKeepsSelectionsAndPlot() throws Exception {
		JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, MiviViaJFrame.dataTable);
		SwingUtilities.invokeAndWait(() -> {
			tabs.setSelectedIndex(0);
			// Rows 1 to 3, three rows, so the first sheet has 9 rows below.
			MiviViaJFrame.dataTable.setRowSelectionInterval(1, 3);
			tabs.setSelectedIndex(1);
			frame.snapshotTable.setRowSelectionInterval(0, 0);
			frame.snapshotTable.addRowSelectionInterval(2, 2);
		});
		Workbook book = save(tmp.newFile("tabs.xls"));
		assertEquals(2, book.getNumberOfSheets());
		cells(book.getSheet(0), 6, 0, at(START + 2));
		assertEquals(9, book.getSheet(0).getRows());
		cells(book.getSheet(1), 3, 0, SNAP0);
		cells(book.getSheet(1), 4, 0, SNAP2);
		book.close();
		File file = new File(tmp.getRoot(), "tabs.png");
		Dialogs.chooseFile = file;
		Dialogs.click(frame::dispatchExportRequest);
		Dialogs.waitFor(file::exists);
		assertTrue(file.length() > 0);
	}

	/** A name typed without extension gets ".xls"; with only snapshots selected that is the one sheet. */
	@Test
	public void workbookNameGetsXlsAndOnlySelectedTablesAreWritten() throws Exception {
		select(new int[0], new int[] {2});
		Workbook book = save(new File(tmp.newFolder(), "book"));
		assertEquals(1, book.getNumberOfSheets());
		assertEquals("Snapshots", book.getSheet(0).getName());
		cells(book.getSheet(0), 3, 0, SNAP2);
		book.close();
	}

	/** Save Workbook to a path that cannot be opened for writing gives the code's own warning. */
	@Test
	public void workbookThatCannotBeWrittenGivesWarning() throws Exception {
		select(new int[] {1}, new int[] {0});
		Dialogs.take(0);
		// A folder with a workbook's name cannot be opened for writing.
		Dialogs.chooseFile = tmp.newFolder("locked.xls");
		Dialogs.click(frame::dispatchSaveEvent);
		assertEquals(Collections.singletonList("File in use. Please close it and then retry."), Dialogs.take(1));
	}

	/** Save Workbook says so when the write fails, here on a full device. */
	@Test
	public void workbookWriteThatFailsSaysSo() throws Exception {
		select(new int[] {1}, new int[] {0});
		Dialogs.take(0);
		File full = new File(tmp.getRoot(), "full.xls");
		// Writes to /dev/full fail for lack of space; this needs Linux and symbolic links.
		Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
		Dialogs.chooseFile = full;
		Dialogs.click(frame::dispatchSaveEvent);
		assertEquals(Collections.singletonList("I/O Error!"), Dialogs.take(1));
	}

	/** Export Graph writes the visible part of the plot as a PNG of the view's size, drawn on white. */
	@Test
	public void exportedGraphIsTheVisiblePlotOnWhite() throws Exception {
		File file = new File(tmp.getRoot(), "graph.png");
		Dialogs.chooseFile = file;
		Dialogs.click(frame::dispatchExportRequest);
		Dialogs.waitFor(file::exists);
		SwingUtilities.invokeAndWait(() -> { }); // the write, begun after the chooser closed, is done
		BufferedImage image = ImageIO.read(file);
		assertEquals(frame.plotPanel.getVisibleRect().width, image.getWidth());
		assertEquals(frame.plotPanel.getHeight(), image.getHeight());
		assertEquals(Color.WHITE.getRGB(), image.getRGB(0, 0));
		assertTrue(colours(image, 0, 0, image.getWidth(), image.getHeight()).size() > 2);
	}

	/**
	 * Printing draws page 0 scaled into the imageable area with its proportions kept (here half
	 * the plot's width, so half its height) and nothing outside it; there is no page 1.
	 */
	@Test
	public void printedPageFitsTheImageableAreaAndIsTheOnlyOne() throws Exception {
		int w = frame.plotPanel.getVisibleRect().width, h = frame.plotPanel.getHeight();
		// ah keeps the plot's proportions at width aw: a 600 by 400 plot gives aw 300 and ah 200,
		// less than the area's height h.
		int x0 = 40, y0 = 30, aw = w / 2, ah = (int) (h * (double) aw / w);
		Paper paper = new Paper();
		paper.setSize(w + 80, h + 60);
		paper.setImageableArea(x0, y0, aw, h);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		BufferedImage page = new BufferedImage(w + 80, h + 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		PageFramePrintable printable = new PageFramePrintable(frame, format);
		int[] result = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			result[0] = printable.print(g, format, 0);
			result[1] = printable.print(g, format, 1);
		});
		assertEquals(Printable.PAGE_EXISTS, result[0]);
		assertEquals(Printable.NO_SUCH_PAGE, result[1]);
		// colours excludes x1 and y1, so the last column and row of the drawn area are not in this
		// set.
		Set<Integer> inside = colours(page, x0, y0, x0 + aw - 1, y0 + ah - 1);
		assertFalse(inside.contains(Color.MAGENTA.getRGB()));
		assertTrue(inside.size() > 2);
		// The four strips around the drawn area; the row at y0 + ah is in neither set.
		int[][] outside = {{0, 0, page.getWidth(), y0}, {0, 0, x0, page.getHeight()},
				{x0 + aw, 0, page.getWidth(), page.getHeight()}, {0, y0 + ah + 1, page.getWidth(), page.getHeight()}};
		Arrays.stream(outside).forEach(r -> assertEquals(Collections.singleton(Color.MAGENTA.getRGB()), colours(page, r[0], r[1], r[2], r[3])));
	}

	private static void select(int[] samples, int[] snapshots) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			MiviViaJFrame.dataTable.clearSelection();
			frame.snapshotTable.clearSelection();
			Arrays.stream(samples).forEach(row -> MiviViaJFrame.dataTable.addRowSelectionInterval(row, row));
			Arrays.stream(snapshots).forEach(row -> frame.snapshotTable.addRowSelectionInterval(row, row));
		});
	}

	/** File > Save Workbook... answered with file, then the workbook written at file(.xls). */
	private static Workbook save(File file) throws Exception {
		// The file the code is expected to write, with ".xls" appended when the name lacks it.
		File written = file.getName().endsWith(".xls") ? file : new File(file.getPath() + ".xls");
		Dialogs.chooseFile = file;
		Dialogs.click(frame::dispatchSaveEvent);
		// Waits until the chooser has been answered and the file has content.
		Dialogs.waitFor(() -> written.length() > 0);
		SwingUtilities.invokeAndWait(() -> { }); // the write, begun after the chooser closed, is done
		return Workbook.getWorkbook(written);
	}

	/** The meter's local time, kept in UTC fields as the builder's seconds. */
	private static Date at(long seconds) {
		return new Date(seconds * 1000);
	}

	/** A row's cells from column on: texts, numbers or dates; null skips a cell. */
	private static void cells(Sheet sheet, int row, int column, Object... expected) {
		for (int i = 0; i < expected.length; i++) {
			Cell cell = sheet.getCell(column + i, row);
			String where = "row " + row + " column " + (column + i);
			if (expected[i] instanceof Number) {
				// Numbers compare as doubles within 1e-5.
				assertEquals(where, ((Number) expected[i]).doubleValue(), ((NumberCell) cell).getValue(), 1e-5);
			} else if (expected[i] instanceof Date) {
				assertEquals(where, expected[i], ((DateCell) cell).getDate());
			} else if (expected[i] != null) {
				assertEquals(where, expected[i], cell.getContents());
			}
		}
	}

	/**
	 * x1 and y1 are exclusive.
	 */
	private static Set<Integer> colours(BufferedImage image, int x0, int y0, int x1, int y1) {
		Set<Integer> found = new HashSet<Integer>();
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				found.add(image.getRGB(x, y));
			}
		}
		return found;
	}
}
