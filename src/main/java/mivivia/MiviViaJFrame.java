package mivivia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import mldt.MeterData;

/**
 * The main window of the meter program. The other classes reach its state and components
 * through the static fields, since there is only ever one window; the listener classes forward
 * each control's event to one of the methods below.
 */
@SuppressWarnings("serial")
public final class MiviViaJFrame extends JFrame {

	// Shared state ------------------------------------------------------------

	/** The main window, set by FrameStartupRunner before startup runs. */
	static MiviViaJFrame instance;
	/** The command line, kept for startup. */
	static String[] startupArgs;
	/** The data of the last successful meter read, or null before one. */
	static MeterData meter;
	/**
	 * The meter keeps local time in the UTC fields of its dates, so callers shift a date by the
	 * zone offset before formatting it with these.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss");
	/** The time sent by Set Clock (mode 5). */
	static Date clock = new Date();
	/** 0 V/m, 1 A/m, 2 W/m², 3 mW/cm². */
	static int eFieldUnit;
	/** 0 µT, 1 A/m. */
	static int lfMagneticUnit;
	/** 0 V/m, 1 W/m². */
	static int hfMagneticUnit;
	/** 0 °C, 1 °F. */
	static int temperatureUnit;
	static String temperatureUnitLabel = "°C";
	/** Unit of the probe shown on the Monitoring tab, set by SampleTableModel. */
	static String probeLabel = "";
	static int statusBit15;
	/** Selected rows of the sample and snapshot tables, for the workbook. */
	static int[] selectedSamples;
	static int[] selectedSnapshots;
	static float spatialAvg;

	// Components other classes reach ------------------------------------------

	static JSpinner probeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
	static JTable dataTable = new JTable();
	static JLabel deviceLabel = new JLabel();
	static JLabel spatialAvgLabel = new JLabel("Spatial Avg: n/a");
	static JProgressBar progressBar = new JProgressBar(0, 100);
	static JDialog progressDialog;
	static JCheckBox isoCheckBox = new JCheckBox("Iso", true);
	static JCheckBox averageCheckBox = new JCheckBox("Avg", true);
	static JCheckBox xAxisCheckBox = new JCheckBox("X");
	static JCheckBox yAxisCheckBox = new JCheckBox("Y");
	static JCheckBox zAxisCheckBox = new JCheckBox("Z");
	static JCheckBox temperatureCheckBox = new JCheckBox("Temp");
	static JCheckBox maxMarkerCheckBox = new JCheckBox("Max");
	static JCheckBox minMarkerCheckBox = new JCheckBox("Min");
	static JCheckBox dbCheckBox = new JCheckBox("dB");
	static JDialog snapshotDialog;
	static JTextField valueField = new JTextField(12);
	static JTextField serialField = new JTextField(12);
	static JTextField prodDateField = new JTextField(12);
	static JTextField testDateField = new JTextField(12);
	static JTextField typeField = new JTextField(12);
	static JTextField frequencyField = new JTextField(12);
	static JDialog probeDialog;
	static JTextField latField = new JTextField(12);
	static JTextField longField = new JTextField(12);
	static JTextField utcDateField = new JTextField(12);
	static JTextField utcTimeField = new JTextField(12);
	static JFrame monitorWindow = new JFrame("Live Monitor");
	static JPanel graphPanel = new JPanel();
	static JDialog monitorDialog = new JDialog(monitorWindow, "Live Plot");
	static JScrollPane snapshotScroll = new JScrollPane();
	static JCheckBox showIso = new JCheckBox("Iso");
	static JCheckBox showAvg = new JCheckBox("Avg");
	static JCheckBox showX = new JCheckBox("X");
	static JCheckBox showY = new JCheckBox("Y");
	static JCheckBox showZ = new JCheckBox("Z");
	static JCheckBox showTemperature = new JCheckBox("Temp");
	static JCheckBox showMaxLines = new JCheckBox("Max");
	static JCheckBox showMinLines = new JCheckBox("Min");
	static JCheckBox logScale = new JCheckBox("dB");
	static JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(9000, 1025, 65535, 1));
	static JButton toggleButton = new JButton();
	static JButton liveMonitorButton = new JButton("Live Monitor");

	// Window members ----------------------------------------------------------

	/** The plot of the chosen monitoring. */
	SpectrumPlotPanel plotPanel;
	/** Exports the daily average with the samples. */
	JCheckBox dailyAvgCheckBox = new JCheckBox("Daily Avg");
	/** The live monitor or the monitor behind the UDP server, whichever ran last. */
	Monitor monitor;

	private JScrollPane plotScroll = new JScrollPane();
	/** Monitoring and Snapshots; switching them keeps both views as they are. */
	private JTabbedPane tabs = new JTabbedPane();
	JTable snapshotTable = new JTable();
	JDialog parametersDialog;
	JDialog unitsDialog;
	JTextField serialText = readOnly();
	JTextField firmwareText = readOnly();
	JTextField productionText = readOnly();
	JTextField snapshotsText = readOnly();
	JTextField monitoringsText = readOnly();
	JTextField sampleTimeField = new JTextField(12);
	JTextField averageTimeField = new JTextField(12);
	JTextField startField = new JTextField(12);
	JTextField endField = new JTextField(12);
	JTextField timeoutField = new JTextField(12);
	JCheckBox scheduledBox = new JCheckBox("Scheduled");
	JTextField temperatureField = new JTextField(12);
	JTextField averageField = new JTextField(12);
	JTextField isoField = new JTextField(12);
	/** Reads and writes the parameter dates as the meter keeps them: local time in UTC fields. */
	SimpleDateFormat parameterFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	JComboBox<String> eFieldBox = new JComboBox<String>(new String[] {"V/m", "A/m", "W/m²", "mW/cm²"});
	JComboBox<String> lfMagneticBox = new JComboBox<String>(new String[] {"µT", "A/m"});
	JComboBox<String> hfMagneticBox = new JComboBox<String>(new String[] {"V/m", "W/m²"});
	JComboBox<String> temperatureBox = new JComboBox<String>(new String[] {"°C", "°F"});
	JComboBox<String> rateBox = new JComboBox<String>(new String[] {"0", "1", "2", "3"});
	JComboBox<String> averagingBox = new JComboBox<String>(new String[] {"0", "1", "2", "3"});

	// Start -------------------------------------------------------------------

	/**
	 * Keeps the arguments and builds the window on the event thread.
	 *
	 * @param args command line
	 */
	public static void main(String[] args) {
		// Stored before the event thread runs FrameStartupRunner, which hands them to startup.
		startupArgs = args;
		SwingUtilities.invokeLater(new FrameStartupRunner());
	}

	/**
	 * Checks quietly for the meter, so the status line names it, without holding up the window.
	 *
	 * @param args command line
	 */
	void startup(String[] args) {
		// Mode 7 is the one Status uses. It runs on a plain thread, without the modal progress
		// dialog that runReader shows.
		new Thread(new DeviceReader(this, false, (byte) 7)).start();
	}

	MiviViaJFrame() {
		super("MiviVia");
		// Closing does nothing by itself; the added listener decides. dispatchWindowCloseEvent
		// runs the same shutdown as File > Exit.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new FrameWindowCloseHandler(this));
		// The meter's dates carry local time in their UTC fields, so formatting and parsing in UTC
		// shows them as the meter keeps them, unshifted.
		parameterFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = menuBar.add(new JMenu("File"));
		item(menu, "Read Meter", new FrameOpenFileHandler(this));
		item(menu, "Save Workbook...", new FrameSaveFileHandler(this));
		item(menu, "Export Graph...", new FrameExportHandler(this));
		item(menu, "Print Graph...", new FramePrintHandler(this));
		item(menu, "Exit", new FrameMenuItemHandler(this));
		menu = menuBar.add(new JMenu("Meter"));
		item(menu, "Status...", new ForwardStatusListener(this));
		item(menu, "Set Clock", new ForwardSetClockListener(this));
		item(menu, "Stop Monitoring", new FrameStopHandler(this));
		item(menu, "Live Monitor", new FrameProbeHandler(this));
		item(menu, "Firmware Update...", new ForwardFirmwareUpdateListener(this));
		menu = menuBar.add(new JMenu("Options"));
		item(menu, "Units...", new FrameSettingsHandler(this));
		menu = menuBar.add(new JMenu("Help"));
		item(menu, "About", new FrameAboutHandler(this));
		setJMenuBar(menuBar);

		// Monitoring tab: options above, the plot beside the samples.
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		options.add(new JLabel("Probe"));
		options.add(probeSpinner);
		probeSpinner.addChangeListener(new FrameTabChangeHandler(this));
		for (JCheckBox box : new JCheckBox[] {isoCheckBox, averageCheckBox, xAxisCheckBox, yAxisCheckBox, zAxisCheckBox,
				temperatureCheckBox, maxMarkerCheckBox, minMarkerCheckBox, dbCheckBox}) {
			options.add(box);
			box.addActionListener(new FrameRefreshHandler(this));
		}
		options.add(dailyAvgCheckBox);
		options.add(button("Zoom In", new ForwardZoomInListener(this)));
		options.add(button("Zoom Out", new ForwardZoomOutListener(this)));
		options.add(button("Clear", new FrameClearHandler(this)));
		// Keeps selectedSamples current for the workbook. plotPanel is null while the read holds
		// no monitorings.
		dataTable.getSelectionModel().addListSelectionListener(e -> {
			selectedSamples = dataTable.getSelectedRows();
			if (plotPanel != null) {
				plotPanel.updateSelection();
				plotPanel.repaint();
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, plotScroll, new JScrollPane(dataTable));
		plotScroll.setPreferredSize(new Dimension(560, 400));
		dataTable.setPreferredScrollableViewportSize(new Dimension(380, 400));
		JPanel monitoring = new JPanel(new BorderLayout());
		monitoring.add(options, BorderLayout.NORTH);
		monitoring.add(split, BorderLayout.CENTER);

		// Snapshots tab.
		snapshotTable.setRowHeight(20);
		snapshotTable.getSelectionModel().addListSelectionListener(e -> {
			selectedSnapshots = snapshotTable.getSelectedRows();
			// Every change of the snapshot selection recomputes the spatial average.
			UnitConverter.updateSpatialAverage();
		});
		JPanel snapshots = new JPanel(new BorderLayout());
		snapshots.add(new JScrollPane(snapshotTable), BorderLayout.CENTER);
		snapshots.add(spatialAvgLabel, BorderLayout.SOUTH);

		tabs.addTab("Monitoring", monitoring);
		tabs.addTab("Snapshots", snapshots);

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(button("Read", new ForwardReadMeterListener(this)));
		JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT));
		status.add(deviceLabel);
		status.add(new JLabel("   UDP Port"));
		// The "#" pattern shows the port with no grouping separator, as 9000 rather than 9,000.
		portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));
		status.add(portSpinner);
		// The image must be on the class path under this name, or the window cannot be built.
		toggleButton.setIcon(new ImageIcon(getClass().getResource("/mivivia/img/play_24.png")));
		toggleButton.setToolTipText("UDP Server");
		toggleButton.addActionListener(new ForwardServerToggleListener(this));
		status.add(toggleButton);
		liveMonitorButton.addActionListener(new FrameProbeHandler(this));
		status.add(liveMonitorButton);
		add(top, BorderLayout.NORTH);
		add(tabs, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(1000, 640));
		pack();

		// Modal: setVisible(true) blocks the caller until the reader or the monitor hides it, and
		// the user cannot close it.
		progressDialog = new JDialog(this, "Please Wait", true);
		progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressBar.setStringPainted(true);
		progressDialog.add(progressBar);

		parametersDialog = dialog("Meter Status", new JComponent[] {
				new JLabel("S/N"), serialText, new JLabel("Firmware"), firmwareText,
				new JLabel("Production"), productionText, new JLabel("Snapshots"), snapshotsText,
				new JLabel("Monitorings"), monitoringsText, new JLabel("Sample Time (s)"), sampleTimeField,
				new JLabel("Average Time (s)"), averageTimeField, new JLabel("Start"), startField,
				new JLabel("End"), endField, new JLabel("Timeout (s)"), timeoutField,
				new JLabel("Monitoring"), scheduledBox, new JLabel("Temperature"), temperatureField,
				new JLabel("Average"), averageField, new JLabel("Iso"), isoField},
				button("Start", new FrameStartHandler(this)));
		unitsDialog = dialog("Units", new JComponent[] {
				new JLabel("E Field"), eFieldBox, new JLabel("LF Magnetic"), lfMagneticBox,
				new JLabel("HF Magnetic"), hfMagneticBox, new JLabel("Temperature"), temperatureBox},
				button("OK", new ForwardUnitsOkListener(this)));
		snapshotDialog = dialog("Snapshot", new JComponent[] {
				new JLabel("Probe"), valueField, new JLabel("S/N"), serialField,
				new JLabel("Production"), prodDateField, new JLabel("Calibration"), testDateField,
				new JLabel("Type"), typeField, new JLabel("Frequency"), frequencyField},
				button("Close", new ForwardSnapshotCloseListener(this)));
		probeDialog = dialog("Probe", new JComponent[] {
				new JLabel("Latitude"), latField, new JLabel("Longitude"), longField,
				new JLabel("UTC Date"), utcDateField, new JLabel("UTC Time"), utcTimeField},
				button("Map", new ForwardMapListener(this)));
		for (JTextField field : new JTextField[] {valueField, serialField, prodDateField, testDateField, typeField,
				frequencyField, latField, longField, utcDateField, utcTimeField}) {
			field.setEditable(false);
		}

		// The live monitor: the LCD in its own window, the live plot in a dialog beside it.
		graphPanel.setPreferredSize(new Dimension(352, 176));
		graphPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		monitorWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		monitorWindow.addWindowListener(new FrameWindowClosingHandler(this));
		monitorWindow.add(graphPanel, BorderLayout.CENTER);
		monitorWindow.add(button("Close", new FrameCloseHandler(this)), BorderLayout.SOUTH);
		monitorWindow.pack();
		monitorWindow.setResizable(false);
		JPanel liveOptions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JCheckBox box : new JCheckBox[] {showIso, showAvg, showX, showY, showZ, showTemperature, showMaxLines,
				showMinLines, logScale}) {
			liveOptions.add(box);
			box.addActionListener(new ForwardLivePlotOptionListener(this));
		}
		JPanel liveButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		liveButtons.add(button("Zoom In", new ForwardLiveZoomInListener(this)));
		liveButtons.add(button("Zoom Out", new ForwardLiveZoomOutListener(this)));
		liveButtons.add(button("Reset", new FrameResetHandler(this)));
		liveButtons.add(button("Save Picture", new FrameSnapshotHandler(this)));
		liveButtons.add(new JLabel("  Rate"));
		liveButtons.add(rateBox);
		liveButtons.add(new JLabel("Averaging"));
		liveButtons.add(averagingBox);
		JButton set = new JButton("Set");
		set.addMouseListener(new ForwardModeSetPressListener(this));
		liveButtons.add(set);
		snapshotScroll.setPreferredSize(new Dimension(640, 300));
		monitorDialog.add(liveOptions, BorderLayout.NORTH);
		monitorDialog.add(snapshotScroll, BorderLayout.CENTER);
		monitorDialog.add(liveButtons, BorderLayout.SOUTH);
	}

	// Reading the meter -------------------------------------------------------

	/** Read button. */
	void readMeterImageButton_actionPerformed() {
		dispatchOpenEvent();
	}

	/** File > Read Meter: the whole memory; what was shown stays if the read fails. */
	void dispatchOpenEvent() {
		runReader((byte) 2, () -> {
			meter = DeviceReader.meterData;
			// probeSpinner stays 1 to 1 until here. The maximum is kept at least 1, since
			// SpinnerNumberModel rejects a value of 1 above a maximum of 0 when there are no
			// monitorings.
			probeSpinner.setModel(new SpinnerNumberModel(1, 1, Math.max(1, meter.acquDat.length), 1));
			dispatchTabChange();
		});
	}

	/**
	 * Runs one DeviceReader mode on a worker behind the modal progress dialog, then done on the
	 * event thread if it succeeded (done may be null). The worker starts from inside the dialog's
	 * event loop, so it cannot dispose the dialog before it shows.
	 */
	private void runReader(byte mode, Runnable done) {
		DeviceReader reader = new DeviceReader(this, true, mode);
		progressBar.setValue(0);
		// The thread starts from an event queued now. That event runs only once setVisible below
		// has the modal loop pumping events.
		SwingUtilities.invokeLater(() -> new Thread(() -> {
			reader.run();
			// On failure done is skipped, so meter and both tabs keep what they showed.
			if (reader.getSuccess() && done != null) {
				SwingUtilities.invokeLater(done);
			}
		}).start());
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(this);
		// Blocks here until the progress dialog is hidden.
		progressDialog.setVisible(true);
	}

	/**
	 * Rebuilds both tabs from meter for the probe chosen in probeSpinner: after a read, on a
	 * change of probeSpinner and on Units OK, not on a plain tab switch.
	 */
	void dispatchTabChange() {
		if (meter == null) {
			return;
		}
		// Old row indices mean nothing in the new models.
		selectedSamples = null;
		selectedSnapshots = null;
		if (meter.acquDat.length > 0) {
			dataTable.setModel(new SampleTableModel());
			TextCellRenderer text = new TextCellRenderer();
			ValueCellRenderer value = new ValueCellRenderer(false);
			// One renderer a column, in SampleTableModel's column order. The table needs at least
			// as many columns as renderers, or getColumn fails.
			setRenderers(dataTable, text, text, value, value, value, value, new ProbeValueRenderer(), text);
			plotPanel = new SpectrumPlotPanel(dataTable.getRowCount());
			// Export and Print render the plot as last painted, so show it.
			tabs.setSelectedIndex(0);
		} else {
			dataTable.setModel(new DefaultTableModel());
			plotPanel = null;
		}
		plotScroll.setViewportView(plotPanel);
		snapshotTable.setModel(new OneshotTableModel());
		TextCellRenderer text = new TextCellRenderer();
		ValueCellRenderer value = new ValueCellRenderer(true);
		ButtonCellRenderer buttons = new ButtonCellRenderer();
		// Twelve renderers for OneshotTableModel's columns; columns 10 and 11 hold the buttons.
		setRenderers(snapshotTable, text, text, value, value, value, value, new OneshotValueRenderer(),
				new TimestampCellRenderer(), text, text, buttons, buttons);
		// One editor serves both button columns. Its selectedRow is what handleMap reads.
		ButtonCellEditor editor = new ButtonCellEditor(new JCheckBox());
		snapshotTable.getColumnModel().getColumn(10).setCellEditor(editor);
		snapshotTable.getColumnModel().getColumn(11).setCellEditor(editor);
		UnitConverter.updateSpatialAverage();
	}

	// Monitoring tab ----------------------------------------------------------

	/** Plot option boxes. */
	void dispatchRefreshRequest() {
		if (plotPanel != null) {
			plotPanel.updateScale();
			plotPanel.repaint();
		}
	}

	/** Zoom In. */
	void handleZoomIn() {
		if (plotPanel != null) {
			plotPanel.zoomIn();
		}
	}

	/** Zoom Out. */
	void handleZoomOut() {
		if (plotPanel != null) {
			plotPanel.zoomOut();
		}
	}

	/** Clear: drops both selections. */
	void dispatchClearAction() {
		dataTable.clearSelection();
		snapshotTable.clearSelection();
	}

	// Files and printing ------------------------------------------------------

	/** File > Save Workbook... */
	void dispatchSaveEvent() {
		dispatchSaveRequest();
	}

	/** Writes the selected samples and snapshots to an .xls workbook. */
	void dispatchSaveRequest() {
		File file = chooseFile(new ExtensionFileFilter("Excel Workbook (*.xls)", "xls", false), "xls");
		if (file != null) {
			UnitConverter.exportWorkbook(file);
		}
	}

	/** File > Export Graph...: the plot as a PNG file. */
	void dispatchExportRequest() {
		if (plotPanel != null) {
			savePicture(plotPanel.renderImage(true));
		}
	}

	/** File > Print Graph... */
	void dispatchPrintEvent() {
		if (plotPanel == null) {
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat pageFormat = job.defaultPage();
		job.setPrintable(new PageFramePrintable(this, pageFormat), pageFormat);
		try {
			if (job.printDialog()) {
				job.print();
			}
		} catch (PrinterException e) {
		}
	}

	/** File > Exit: stops the server and the monitor first. */
	void dispatchMenuItemEvent() {
		if (UdpDataServer.running) {
			// The flag is cleared before the ping, so the woken receive loop finds it false and
			// ends.
			UdpDataServer.running = false;
			UdpDataServer.sendPing();
		}
		if (monitor != null) {
			monitor.stop();
		}
		// Exits whether or not the monitor has finished.
		System.exit(0);
	}

	/** Main window closing. */
	void dispatchWindowCloseEvent() {
		dispatchMenuItemEvent();
	}

	// Meter commands ----------------------------------------------------------

	/** Meter > Status...: mode 7, then the parameters it read. */
	void handleStatus() {
		runReader((byte) 7, () -> {
			// The top two bits pick the prefix and the low 14 bits give four digits: 0x4123 shows
			// as 0590291.
			String prefix = (MeasureStats.serialNumber & 0xC000) == 0 ? "058" : "059";
			serialText.setText(prefix + String.format("%04d", MeasureStats.serialNumber & 0x3FFF));
			// High byte before the point, low byte after: 0x0203 shows as v2.3.
			firmwareText.setText("v" + (MeasureStats.firmwareVersion >> 8 & 0xFF) + "." + (MeasureStats.firmwareVersion & 0xFF));
			// The first 8 characters of "dd/MM/yy HH:mm:ss" are the date alone.
			productionText.setText(parameterFormat.format(MeasureStats.productionDate).substring(0, 8));
			snapshotsText.setText(MeasureStats.snapshotCount + "/432");
			monitoringsText.setText(Integer.toString(MeasureStats.monitoringCount));
			sampleTimeField.setText(Integer.toString(MeasureStats.sampleTime));
			averageTimeField.setText(Integer.toString(MeasureStats.averageTime));
			startField.setText(parameterFormat.format(MeasureStats.startDate));
			endField.setText(parameterFormat.format(MeasureStats.endDate));
			timeoutField.setText(Integer.toString(MeasureStats.timeoutSeconds));
			scheduledBox.setSelected(MeasureStats.monitoringScheduled);
			temperatureField.setText(Float.toString(MeasureStats.tempValue));
			averageField.setText(Float.toString(MeasureStats.avgValue));
			isoField.setText(Float.toString(MeasureStats.isoValue));
			parametersDialog.pack();
			parametersDialog.setLocationRelativeTo(this);
			parametersDialog.setVisible(true);
		});
	}

	/** Parameters dialog Start: its fields to MeasureStats, then mode 8 writes them. */
	void dispatchStartAction() {
		// Parsing stops at the first bad field, with nothing sent. The fields parsed before it are
		// already in MeasureStats.
		try {
			MeasureStats.sampleTime = Integer.parseInt(sampleTimeField.getText().trim());
			MeasureStats.averageTime = Integer.parseInt(averageTimeField.getText().trim());
			// The dates change in place, so every holder of these Date objects sees the new times.
			// SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next
			// month.
			MeasureStats.startDate.setTime(parameterFormat.parse(startField.getText()).getTime());
			MeasureStats.endDate.setTime(parameterFormat.parse(endField.getText()).getTime());
			MeasureStats.timeoutSeconds = Integer.parseInt(timeoutField.getText().trim());
			MeasureStats.monitoringScheduled = scheduledBox.isSelected();
			MeasureStats.tempValue = Float.parseFloat(temperatureField.getText().trim());
			MeasureStats.avgValue = Float.parseFloat(averageField.getText().trim());
			MeasureStats.isoValue = Float.parseFloat(isoField.getText().trim());
		} catch (NumberFormatException | ParseException e) {
			JOptionPane.showMessageDialog(parametersDialog, "Invalid Data!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Hidden first, since runReader then blocks behind its own modal dialog.
		parametersDialog.setVisible(false);
		runReader((byte) 8, null);
	}

	/** Meter > Stop Monitoring: mode 6. */
	void dispatchStopAction() {
		runReader((byte) 6, null);
	}

	/** Meter > Set Clock: now, as the local time the meter keeps, with mode 5. */
	void handleSetClock() {
		long now = System.currentTimeMillis();
		// Uses the default zone's offset at this instant, summer time included. At UTC+2,
		// 7,200,000 ms are added, so the UTC fields read local time.
		clock = new Date(now + TimeZone.getDefault().getOffset(now));
		runReader((byte) 5, null);
	}

	/** Meter > Firmware Update... */
	void handleFirmwareUpdate() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			UnitConverter.loadFirmware(chooser.getSelectedFile());
		}
	}

	// Live monitor and UDP server ---------------------------------------------

	/** Meter > Live Monitor and liveMonitorButton: the LCD window and its monitor. */
	void dispatchProbeAction() {
		// An open window already has its monitor; no second one is started.
		if (monitorWindow.isVisible()) {
			return;
		}
		monitorWindow.setLocationRelativeTo(this);
		monitorWindow.setVisible(true);
		monitor = new Monitor();
		// Set before the thread starts, so the monitor sees it from its first step.
		monitor.windowMode = true;
		new Thread(monitor).start();
	}

	/** Live monitor Close and window closing: the monitor disposes the windows as it ends. */
	void closeWindow() {
		if (monitor != null) {
			monitor.stop();
		}
	}

	/** Live plot option boxes. */
	void handleLivePlotOption() {
		if (Monitor.snapshotPanel != null) {
			Monitor.snapshotPanel.updateScale();
			Monitor.snapshotPanel.repaint();
		}
	}

	/** Live plot Zoom In. */
	void handleLiveZoomIn() {
		if (Monitor.snapshotPanel != null) {
			Monitor.snapshotPanel.zoomIn();
		}
	}

	/** Live plot Zoom Out. */
	void handleLiveZoomOut() {
		if (Monitor.snapshotPanel != null) {
			Monitor.snapshotPanel.zoomOut();
		}
	}

	/** Live plot Reset: drops the samples so far, keeping the probe. */
	void dispatchResetAction() {
		SampleBuffer.reset(SampleBuffer.sensorType);
		if (Monitor.snapshotPanel != null) {
			Monitor.snapshotPanel.repaint();
		}
	}

	/** Live plot Save Picture. */
	void dispatchSnapshotEvent() {
		if (Monitor.snapshotPanel != null) {
			savePicture(Monitor.snapshotPanel.renderImage(true));
		}
	}

	/**
	 * Live mode Set: queues rate and averaging for the monitor, which disposes the progress
	 * dialog once it has sent them. Bit 8 keeps the command non-zero for rate and averaging 0.
	 */
	void handleModeSetPress() {
		// Only the monitor behind the LCD window takes the command; before any monitor there is
		// nothing to send to.
		if (monitor == null || !monitor.windowMode) {
			return;
		}
		// Rate index in bits 4 and 5, averaging in bits 0 and 1. Rate 2 with averaging 3 gives
		// 0x123; both 0 gives 0x100.
		int command = 0x100 | rateBox.getSelectedIndex() << 4 | averagingBox.getSelectedIndex();
		progressBar.setValue(0);
		// Queued like runReader's worker, so the command is set only once the modal dialog below
		// is showing and can be disposed.
		SwingUtilities.invokeLater(() -> monitor.pendingCommand = command);
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(monitorWindow);
		progressDialog.setVisible(true);
	}

	/** toggleButton: starts or stops the UDP server. */
	void handleServerToggle() {
		if (UdpDataServer.running) {
			dispatchDisconnectEvent();
		} else {
			dispatchConnectEvent();
		}
	}

	/** Starts a monitor without its window and the UDP server that serves its frames. */
	void dispatchConnectEvent() {
		// windowMode is not set here, so this monitor takes no Set commands.
		monitor = new Monitor();
		new Thread(monitor).start();
		new Thread(new UdpDataServer()).start();
	}

	/** Stops the UDP server, waking its receive with a ping, and its monitor. */
	void dispatchDisconnectEvent() {
		// Flag before ping, as in dispatchMenuItemEvent.
		UdpDataServer.running = false;
		UdpDataServer.sendPing();
		if (monitor != null) {
			monitor.stop();
		}
	}

	// Options, dialogs and help -----------------------------------------------

	/** Options > Units... */
	void dispatchSettingsEvent() {
		eFieldBox.setSelectedIndex(eFieldUnit);
		lfMagneticBox.setSelectedIndex(lfMagneticUnit);
		hfMagneticBox.setSelectedIndex(hfMagneticUnit);
		temperatureBox.setSelectedIndex(temperatureUnit);
		unitsDialog.pack();
		unitsDialog.setLocationRelativeTo(this);
		unitsDialog.setVisible(true);
	}

	/** Units OK: the chosen units, then both tabs again. */
	void handleUnitsOk() {
		eFieldUnit = eFieldBox.getSelectedIndex();
		lfMagneticUnit = lfMagneticBox.getSelectedIndex();
		hfMagneticUnit = hfMagneticBox.getSelectedIndex();
		temperatureUnit = temperatureBox.getSelectedIndex();
		unitsDialog.setVisible(false);
		// Rebuilds both tabs with the new units. Before any read it does nothing.
		dispatchTabChange();
	}

	/** Snapshot dialog Close. */
	void handleSnapshotClose() {
		snapshotDialog.setVisible(false);
	}

	/** Probe dialog Map: the GPS fix of the snapshot whose button was pressed. */
	void handleMap() {
		// The row is that of the last pressed button in the snapshot table. That table gets rows
		// only after a read has set meter.
		UnitConverter.openMapLocation(
				UnitConverter.gpsToDecimal(meter.oneshot[ButtonCellEditor.selectedRow].gpsLAT),
				UnitConverter.gpsToDecimal(meter.oneshot[ButtonCellEditor.selectedRow].gpsLONG), "SM40G");
	}

	/** Help > About. */
	void dispatchAbout() {
		JOptionPane.showMessageDialog(this, "MiviVia\nPC software of the SM40G field meter", "About",
				JOptionPane.INFORMATION_MESSAGE);
	}

	void dispatchHelpAbout() {
		dispatchAbout();
	}

	// Helpers -----------------------------------------------------------------

	private static JTextField readOnly() {
		JTextField field = new JTextField(12);
		field.setEditable(false);
		return field;
	}

	private static void item(JMenu menu, String text, ActionListener listener) {
		menu.add(new JMenuItem(text)).addActionListener(listener);
	}

	private static JButton button(String text, ActionListener listener) {
		JButton button = new JButton(text);
		button.addActionListener(listener);
		return button;
	}

	/** A dialog of label and field pairs with one button below. */
	private JDialog dialog(String title, JComponent[] pairs, JButton action) {
		JDialog dialog = new JDialog(this, title, true);
		// Rows grow as needed across two columns, so pairs must alternate label and field.
		JPanel grid = new JPanel(new GridLayout(0, 2, 6, 4));
		grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (JComponent component : pairs) {
			grid.add(component);
		}
		JPanel south = new JPanel();
		south.add(action);
		dialog.add(grid, BorderLayout.CENTER);
		dialog.add(south, BorderLayout.SOUTH);
		return dialog;
	}

	private static void setRenderers(JTable table, TableCellRenderer... renderers) {
		TableColumnModel columns = table.getColumnModel();
		for (int i = 0; i < renderers.length; i++) {
			columns.getColumn(i).setCellRenderer(renderers[i]);
		}
		// Any set of rows can be picked for the plot and the workbook.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	/** Asks for a file to write, adding the extension when it is missing. */
	private File chooseFile(ExtensionFileFilter filter, String extension) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(filter);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// The check ignores case: "Data.XLS" is kept, and "data" becomes "data.xls".
		return file.getName().toLowerCase().endsWith("." + extension) ? file : new File(file.getPath() + "." + extension);
	}

	/** Writes a plot, rendered with the white background drawn for export, as a PNG file. */
	private void savePicture(BufferedImage image) {
		File file = chooseFile(new ExtensionFileFilter("PNG Image (*.png)", "png", false), "png");
		if (file != null) {
			try {
				ImageIO.write(image, "png", file);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "I/O Error!", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	// Not this program's screens ------------------------------------------------

	/*
	 * Targets of listener classes for the energy-meter screens (SMP, push, trend, histogram and
	 * profile) and for the live plot's mouse, which that panel handles itself. No control of this
	 * program uses them.
	 */
	void SavePushTariffButton_actionPerformed() {}
	void SavePushTariffTableButton_actionPerformed() {}
	void SaveSMPAllCompanyButton_actionPerformed() {}
	void SaveSMPAvrPowerButton_actionPerformed() {}
	void SaveSMPColdWaterButton_actionPerformed() {}
	void SaveSMPConCurrButton_actionPerformed() {}
	void SaveSMPConProtButton_actionPerformed() {}
	void SaveSMPConResistButton_actionPerformed() {}
	void SaveSMPConVoltButton_actionPerformed() {}
	void SaveSMPCoolButton_actionPerformed() {}
	void SaveSMPCountersButton_actionPerformed() {}
	void SaveSMPDemandButton_actionPerformed() {}
	void SaveSMPDobuleCompanyWithCapButton_actionPerformed() {}
	void SaveSMPDobulePoliceButton_actionPerformed() {}
	void SaveSMPDoubleCompanyButton_actionPerformed() {}
	void SaveSMPEnergyButton_actionPerformed() {}
	void SaveSMPEnergyCompanyButton_actionPerformed() {}
	void SaveSMPEnergyPoliceButton_actionPerformed() {}
	void SaveSMPGasDmndButton_actionPerformed() {}
	void SaveSMPGasSmButton_actionPerformed() {}
	void SaveSMPGasUsButton_actionPerformed() {}
	void SaveSMPHeatButton_actionPerformed() {}
	void SaveSMPHotWaterButton_actionPerformed() {}
	void SaveSMPLoadDmndButton_actionPerformed() {}
	void SaveSMPPowerFactorButton_actionPerformed() {}
	void SaveSMPReactivePowerButton_actionPerformed() {}
	void SaveSMPTariffButton_actionPerformed() {}
	void SaveTrendLoadDiagramButton_actionPerformed() {}
	void SaveTrendLoadProfileButton_actionPerformed() {}
	void histogramPanel_mouseDragged() {}
	void histogramPanel_mousePressed() {}
	void histogramRefreshButton_actionPerformed() {}
	void probeAeHistogramButton_actionPerformed() {}
	void probeAeSMPHistogramButton_actionPerformed() {}
	void probeAeYearlyHistogramButton_actionPerformed() {}
	void probeEaHistogramButton_actionPerformed() {}
	void probeEaSMPHistogramButton_actionPerformed() {}
	void probeEaYearlyHistogramButton_actionPerformed() {}
	void profileAePlot_mouseMoved(java.awt.event.MouseEvent e) {}
	void profileAePlot_mouseReleased(java.awt.event.MouseEvent e) {}
	void profileResizablePanel_mouseDragged() {}
	void savePushCountersButton_actionPerformed() {}
	void saveSMPDmndDiagramButton_actionPerformed() {}
	void saveSMPLoadDiagramButton_actionPerformed() {}
	void saveSMPLoadProfileButton_actionPerformed() {}
	void saveTabularTrendButton_actionPerformed() {}
	void saveTrendDmndDiagramButton_actionPerformed() {}
	void saveTrendGasDiagramButton_actionPerformed() {}
	void saveTrendGasProfileButton_actionPerformed() {}
	void snapshotPanel_mouseDragged(java.awt.event.MouseEvent e) {}
	void snapshotPanel_mouseMoved(java.awt.event.MouseEvent e) {}
	void snapshotPanel_mousePressed(java.awt.event.MouseEvent e) {}
	void snapshotPanel_mouseReleased(java.awt.event.MouseEvent e) {}
}
