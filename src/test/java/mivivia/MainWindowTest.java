package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.SwingUtilities;

import mldt.MeterData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Reading the meter through the main window, and the Monitoring and Snapshots tabs built from
 * what was read.
 */
public class MainWindowTest {

	private MiviViaJFrame frame;

	/**
	 * An E-field monitoring on a curved table, an H-field one of 30 samples (two whole blocks and
	 * a partial one, the block temperatures 25, 26.4 and 27 °C), and four snapshots, one at -3.5 °C.
	 */
	@Before
	public void readImage() throws Exception {
		MeterImageBuilder image = new MeterImageBuilder();
		MeterImageBuilder.Monitoring e = image.addMonitoring(0x8207, 11, "E", MeterImageBuilder.time("2015-06-01 10:00:00"));
		e.tSample = 1;
		e.tAvg = 2;
		int[] raw = {0, 1 << 16, 2 << 16, 3 << 16};
		// The raw readings 0, 1 << 16, 2 << 16 and 3 << 16 map to 0, 1, 4 and 9.
		e.lut(raw, new float[] {0f, 1f, 4f, 9f});
		e.sample(2.5f, 1f, 0.5f, 20f).sample(3f, 2f, 1f, 20f).sample(1.5f, 0.5f, 0.25f, 20f)
				.sample(7f, 1f, 2f, 20f).sample(4f, 4f, 4f, 20f);
		MeterImageBuilder.Monitoring h = image.addMonitoring(0x6207, 12, "H", MeterImageBuilder.time("2015-06-02 10:00:00"));
		h.sample(0.25f, 0.5f, 1f, 25f).sample(0.5f, 0.5f, 0.5f, 25f).sample(1f, 1f, 1f, 25f);
		for (int i = 3; i < 30; i++) {
			// Samples 0-13 are at 25 °C, 14-27 at 26.4 °C and 28-29 at 27 °C: two whole blocks of
			// 14 and a partial last block.
			h.sample(1f, 1f, 1f, i < 14 ? 25f : i < 28 ? 26.4f : 27f);
		}
		// ISO is 5, from 3² + 4². Column 5 of the snapshot table shows it.
		image.addSnapshot(0x8207, 11, MeterImageBuilder.time("2015-06-01 09:00:00"), 3f, 4f, 0f);
		image.addSnapshot(0x8207, 11, MeterImageBuilder.time("2015-06-01 09:10:00"), 0f, 0f, 1f).temper = -3.5f;
		image.addSnapshot(0x6207, 12, MeterImageBuilder.time("2015-06-01 09:20:00"), 1f, 1f, 1f);
		// The average is not good, so column 6 reads -1.
		image.addSnapshot(0x8207, 11, MeterImageBuilder.time("2015-06-01 09:30:00"), 2f, 2f, 2f).avgGood = false;
		image.install();
		frame = Dialogs.frame();
		MeterData before = MiviViaJFrame.meter;
		Dialogs.click(frame::readMeterImageButton_actionPerformed);
		// The read runs on another thread; the meter object being replaced marks its end.
		Dialogs.waitFor(() -> MiviViaJFrame.meter != before);
		// No message may come up during the read.
		assertEquals(Collections.emptyList(), Dialogs.take(0));
	}

	@After
	public void defaultUnits() throws Exception {
		// The units go back to the first choices, so each test starts from V/m and °C.
		SwingUtilities.invokeAndWait(() -> {
			frame.eFieldBox.setSelectedIndex(0);
			frame.temperatureBox.setSelectedIndex(0);
			frame.handleUnitsOk();
		});
	}

	/**
	 * The read calibrates each raw reading through the probe's table and derives ISO, the moving
	 * RMS over tAvg / tSample samples, min, max and median, and interpolates each block's
	 * temperatures up to the next block's, also before a partial last block; the spinner runs
	 * over the monitorings and both tables show the data in the probe's unit.
	 */
	@Test
	public void readFillsMeterSpinnerAndTables() {
		MeterData.SampleSet set = MiviViaJFrame.meter.acquDat[0];
		float[] iso = new float[5];
		float[][] xyz = {{2.5f, 1f, 0.5f}, {3f, 2f, 1f}, {1.5f, 0.5f, 0.25f}, {7f, 1f, 2f}, {4f, 4f, 4f}};
		for (int i = 0; i < 5; i++) {
			assertEquals(xyz[i][0], set.x[i], 1e-4);
			assertEquals(xyz[i][1], set.y[i], 1e-4);
			assertEquals(xyz[i][2], set.z[i], 1e-4);
			iso[i] = (float) Math.sqrt(xyz[i][0] * xyz[i][0] + xyz[i][1] * xyz[i][1] + xyz[i][2] * xyz[i][2]);
			assertEquals(iso[i], set.iso[i], 1e-3);
		}
		// With tAvg / tSample = 2 the window is two samples. rms[2] covers samples 1 and 2, rms[1]
		// holds -1, and rmsmax comes from samples 3 and 4.
		assertEquals(-1f, set.rms[1], 0);
		assertEquals(Math.sqrt((iso[1] * iso[1] + iso[2] * iso[2]) / 2), set.rms[2], 1e-3);
		assertEquals(Math.sqrt((iso[3] * iso[3] + iso[4] * iso[4]) / 2), set.rmsmax, 1e-3);
		float[] sorted = iso.clone();
		Arrays.sort(sorted);
		assertEquals(sorted[0], set.min, 1e-3);
		assertEquals(sorted[4], set.max, 1e-3);
		assertEquals(sorted[2], set.median, 1e-3);
		// Block temperatures of 26.4 at sample 14 and 27 at sample 28 interpolate to 26.4 + 0.6 ×
		// 7 / 14 = 26.7 at sample 21.
		assertEquals(26.7f, MiviViaJFrame.meter.acquDat[1].t[21], 1e-4);

		assertEquals(2, ((javax.swing.SpinnerNumberModel) MiviViaJFrame.probeSpinner.getModel()).getMaximum());
		assertEquals(5, MiviViaJFrame.dataTable.getRowCount());
		assertEquals("X (V/m)", MiviViaJFrame.dataTable.getColumnName(2));
		assertEquals(7f, (Float) MiviViaJFrame.dataTable.getValueAt(3, 2), 1e-4);
		assertEquals(sorted[4], SampleTableModel.isoMax, 1e-3);
		assertEquals(4, frame.snapshotTable.getRowCount());
		assertEquals(5f, (Float) frame.snapshotTable.getValueAt(0, 5), 1e-4);
		assertEquals(-1f, (Float) frame.snapshotTable.getValueAt(3, 6), 0);
	}

	/**
	 * The spinner picks the monitoring shown; the units chosen convert values and headers alike,
	 * the temperature header and column agreeing in °C and °F.
	 */
	@Test
	public void probeAndUnitsRebuildTheViews() throws Exception {
		SwingUtilities.invokeAndWait(() -> MiviViaJFrame.probeSpinner.setValue(2));
		assertEquals(30, MiviViaJFrame.dataTable.getRowCount());
		assertEquals("X (uT)", MiviViaJFrame.dataTable.getColumnName(2));
		assertEquals(25f, (Float) MiviViaJFrame.dataTable.getValueAt(0, 7), 1e-4);

		SwingUtilities.invokeAndWait(() -> {
			MiviViaJFrame.probeSpinner.setValue(1);
			frame.eFieldBox.setSelectedIndex(1);
			frame.temperatureBox.setSelectedIndex(1);
			frame.handleUnitsOk();
		});
		assertEquals("X (A/m)", MiviViaJFrame.dataTable.getColumnName(2));
		// A/m is V/m divided by 377, so 7 V/m gives about 0.01857.
		assertEquals(7f / 377f, (Float) MiviViaJFrame.dataTable.getValueAt(3, 2), 1e-6);
		assertEquals("Temp (°F)", MiviViaJFrame.dataTable.getColumnName(7));
		// 20 °C is 68 °F.
		assertEquals(68f, (Float) MiviViaJFrame.dataTable.getValueAt(0, 7), 1e-4);
		assertEquals("T (°F)", frame.snapshotTable.getColumnName(8));
	}

	/** A negative temperature rounds to the nearest tenth, as a positive one does, in °C and in °F. */
	@Test
	public void negativeTemperatureIsShownToTheNearestTenth() throws Exception {
		assertEquals(-3.5f, (Float) frame.snapshotTable.getValueAt(1, 8), 0);
		SwingUtilities.invokeAndWait(() -> {
			frame.temperatureBox.setSelectedIndex(1);
			frame.handleUnitsOk();
		});
		// -3.5 °C × 9 / 5 + 32 = 25.7 °F.
		assertEquals(25.7f, (Float) frame.snapshotTable.getValueAt(1, 8), 1e-4);
	}

	/**
	 * The spatial average is the RMS of the selected snapshots' averages; fewer than two rows,
	 * mixed probes or an average that is not good give n/a.
	 */
	@Test
	public void spatialAverageOfSelectedSnapshots() throws Exception {
		// Rows 0 and 1 have averages 5 and 1, so sqrt((25 + 1) / 2) = sqrt(13).
		assertEquals("Spatial Avg: " + UnitConverter.formatValueByRange((float) Math.sqrt(13), 0x8207) + " V/m", select(0, 1));
		assertEquals("Spatial Avg: n/a", select(0, 0));
		// Rows 1 and 2 come from different probes, and row 3's average is not good.
		assertEquals("Spatial Avg: n/a", select(1, 2));
		assertEquals("Spatial Avg: n/a", select(3, 3, 1));
	}

	private String select(int... rows) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The first two numbers give an inclusive range; a third adds one more row.
			frame.snapshotTable.setRowSelectionInterval(rows[0], rows[1]);
			if (rows.length > 2) {
				frame.snapshotTable.addRowSelectionInterval(rows[2], rows[2]);
			}
		});
		return MiviViaJFrame.spatialAvgLabel.getText();
	}

	/** A read with no converter keeps what was shown and says no interface was found. */
	@Test
	public void readWithoutInterfaceKeepsTheData() throws Exception {
		MeterData shown = MiviViaJFrame.meter;
		System.clearProperty("jd2xx.image");
		Dialogs.click(frame::dispatchOpenEvent);
		assertEquals(Collections.singletonList("No Optical/USB Interface Found!"), Dialogs.take(1));
		Dialogs.waitFor(() -> !MiviViaJFrame.progressDialog.isShowing());
		// The same object is still there, so the failed read did not replace the data.
		assertSame(shown, MiviViaJFrame.meter);
		assertEquals(5, MiviViaJFrame.dataTable.getRowCount());
		assertFalse(MiviViaJFrame.progressDialog.isShowing());
	}
}
