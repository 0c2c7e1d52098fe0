package mivivia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Panel that plots the measurement data over time. It handles zooming,
 * selecting a range of samples and showing a tooltip for the sample under the mouse.
 */
public final class SpectrumPlotPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

	// This field holds the bounds (position and size) of the visible part of the panel.
	private Rectangle viewBounds = new Rectangle();
	// This field holds the bounds (position and size) of the target rectangle when scrolling the panel.
	private Rectangle scrollBounds = new Rectangle();
	// This flag, if set to <code>true</code>, causes an auto-scrolling during the next repaint.
	private boolean needsScroll;
	// This field holds the factor (10 or 20) used to compute the dB values by logarithming.
	private float dbScale;
	// This field holds the number of measurement data samples.
	private int sampleCount;
	// The horizontal zoom level: each sample takes zoomLevel / 16 pixels.
	// If zoom equals 0, the samples are decimated to fit the panel.
	private int zoomLevel = 16;
	// Decimation specifies how many data points (or samples) fall on one pixel.
	// It is only used when the zoom level is 0 and is computed according to
	// the amount of data and the width of the panel.
	private int decimation = 1;
	// This field holds the left margin that has to be left empty around the actual plot.
	// It either has a fixed width or one that is depending on the size and type of the label string.
	private int leftMargin = 50;
	// This field holds the right margin that has to be left empty around the actual plot.
	// It is increased when measured temperature values should be displayed on a separate right edge axis.
	private int rightMargin = 8;
	// This field holds the bottom margin that has to be left empty around the actual plot
	// (or more precisely, the space reserved for displaying labels).
	private int bottomMargin = 28;
	// This field holds the top margin that has to be left empty around the actual plot.
	private int topMargin = 12;
	// This field holds the amount of horizontal grid lines to be presented.
	private int gridLineCount = 11;
	// This field holds the amount of samples that should be used to draw the current view of the plot.
	private int visibleSamples;
	// This field holds the index of the first visible data sample.
	private int firstVisible;
	// This field holds the index after the last visible data sample.
	private int lastVisible;
	// This field holds the maximum range value for scaling the y-axis of the plot.
	private float rangeMax;
	// This field holds the minimum range value for scaling the y-axis of the plot.
	private float rangeMin;
	// This field holds the lower boundary value for scaling the temperature axis of the plot.
	private float lowerBound;
	// This field holds the upper boundary value for scaling the temperature axis of the plot.
	private float upperBound;
	// During rendering this field holds the graphics context.
	private Graphics2D currentGraphics;
	// This field holds the string format for values.
	private String valueFormat;
	// This holds the width of the viewport in pixels.
	private int viewWidth;
	// This holds the x-position of the viewport in pixels.
	private int viewX;
	// This array defines the pattern for drawing short-dashed lines.
	private float[] shortDashArray = { 1.0f };
	// This array defines the pattern for drawing long-dashed lines.
	private float[] longDashArray = { 1.0f, 2.0f, 3.0f };
	// This field holds the current tooltip window to be displayed when hovering with the mouse.
	private JWindow tooltipWindow;
	// This field holds the current tooltip content to be displayed when hovering with the mouse.
	private JLabel tooltipLabel;
	// This field holds the x-position of the beginning of the currently selected area.
	private int selectionStart;
	// This field holds the x-position of the end of the currently selected area.
	private int selectionEnd;
	// This holds the last mouse point of a press or drag operation.
	private Point lastPoint;
	// This field holds a stroke that elects thin lines.
	private Stroke thinStroke;
	// This field holds a stroke that elects thick lines.
	private Stroke thickStroke;
	// This field holds a stroke that elects short-dashed lines.
	private Stroke shortDashStroke;
	// This field holds a stroke that elects long-dashed lines.
	private Stroke longDashStroke;
	// This flag, if set to <code>true</code>, lets the next repaint zoom out once if the samples do not fit the view.
	// This is done only once.
	private boolean firstPaint = true;

	/**
	 * Handles the instanciation.
	 *
	 * @param dataCount The number of samples that have to be rendered in this panel.
	 */
	public SpectrumPlotPanel(int dataCount) {
		sampleCount = dataCount;
		// Make sure the panel will be filled entirely on rendering.
		setOpaque(true);
		setBackground(Color.black);
		// Choose the initial zoom level depending on the number of samples.
		if (sampleCount > 512)
			zoomLevel = 16;
		else if (sampleCount > 256)
			zoomLevel = 32;
		else if (sampleCount > 128)
			zoomLevel = 64;
		else if (sampleCount > 64)
			zoomLevel = 128;
		else if (sampleCount > 32)
			zoomLevel = 256;
		else if (sampleCount > 16)
			zoomLevel = 512;
		else
			zoomLevel = 1024;
		// Specify the preferred size of the panel.
		setPreferredSize(new Dimension(leftMargin + rightMargin + zoomLevel * dataCount / 16, 100));
		// Init boundary values for scaling the temperature axis.
		// If temperature is almost one value then increase numeric scale of value
		// axis so we see something of the trace anyway.
		float mid = ((SampleTableModel.tempMax + SampleTableModel.tempMin) / 2.0f);
		float temperatureRange;
		if ((temperatureRange = (SampleTableModel.tempMax - SampleTableModel.tempMin)) < 1.0f) {
			// temperatureUnit + 1 doubles the half range when the unit is not 0, which allows for
			// the larger numeric spread of the other unit. Bounds are rounded to whole degrees.
			// Example: mid 21.3 with unit 0 gives 23 and 19.
			upperBound = (int) ((mid + (2.0f * (MiviViaJFrame.temperatureUnit + 1))) + 0.5f);
			lowerBound = (int) ((mid - (2.0f * (MiviViaJFrame.temperatureUnit + 1))) + 0.5f);
		} else if (temperatureRange < 10.0f) {
			upperBound = (int) ((mid + (7.0f * (MiviViaJFrame.temperatureUnit + 1))) + 0.5f);
			lowerBound = (int) ((mid - (7.0f * (MiviViaJFrame.temperatureUnit + 1))) + 0.5f);
		} else {
			// For a wide spread, the axis covers the data span plus 5 degrees of padding on each
			// side, scaled by the unit factor.
			upperBound = (int) ((mid + ((temperatureRange / 2.0f) + 5.0f) * (MiviViaJFrame.temperatureUnit + 1)) + 0.5f);
			lowerBound = (int) ((mid - ((temperatureRange / 2.0f) + 5.0f) * (MiviViaJFrame.temperatureUnit + 1)) + 0.5f);
		}
		// Determine gridlines and range (including dB scale if enabled).
		updateScale();
		// Add event listeners for handling the (mouse) interaction with the plot.
		addMouseListener(this);
		addMouseMotionListener(this);
		// Create a modeless popup window to be used as the tooltip.
		tooltipWindow = new JWindow(MiviViaJFrame.instance);
		tooltipWindow.setAlwaysOnTop(true);
		// Create the label that shows the tooltip content (as an HTML-formatted string).
		tooltipLabel = new JLabel();
		tooltipLabel.setHorizontalAlignment(SwingConstants.CENTER);
		tooltipLabel.setOpaque(true);
		tooltipLabel.setBackground(UIManager.getColor("ToolTip.background")); // Use the standard tooltip background...
		tooltipLabel.setBorder(UIManager.getBorder("ToolTip.border")); // ...use the standard tooltip border...
		tooltipLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		tooltipWindow.add(tooltipLabel);
		// Define stroke styles.
		thinStroke = new BasicStroke(1);
		thickStroke = new BasicStroke(2);
		shortDashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, shortDashArray, 0);
		longDashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, longDashArray, 0);
		// Make sure to use a font that displays the characters correctly.
		setFont(new Font("Tahoma", Font.PLAIN, 11));
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Scroll to the target rectangle once after zooming.
		if (needsScroll) {
			scrollRectToVisible(scrollBounds);
			needsScroll = false;
		}
		// Store the bounds of the visible part of the panel.
		viewBounds.setBounds(((JViewport) getParent()).getViewRect());
		viewWidth = ((JViewport) getParent()).getViewRect().width;
		viewX = ((JViewport) getParent()).getViewRect().x;
		// Enable anti-aliasing.
		currentGraphics = ((Graphics2D) g.create());
		currentGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Make sure to reserve the necessary space on the right edge for the temperature axis
		// if a temperature profile is to be displayed.
		if (MiviViaJFrame.temperatureCheckBox.isSelected())
			rightMargin = 32;
		else
			rightMargin = 8;
		// Consider zoom and decimation when computing the first and last visible sample.
		if (zoomLevel == 0) {
			firstVisible = 0;
			visibleSamples = sampleCount;
		} else {
			// Fraction of the plot width visible in the viewport, scaled to samples and rounded;
			// one extra sample is added so a partly visible sample at the right edge is still
			// drawn.
			visibleSamples = (int) ((sampleCount * ((float) (viewWidth - leftMargin - rightMargin) / (getWidth() - leftMargin - rightMargin))) + 0.5f);
			if ((visibleSamples < sampleCount))
				visibleSamples++;
			// Converts the viewport's pixel offset back to a sample index (16 * pixels /
			// zoomLevel) and rounds up, so the first visible sample starts inside the view.
			// Example: viewX 100 at zoomLevel 32 gives sample 50.
			firstVisible = ((16 * viewX) / zoomLevel);
			if ((((16 * viewX) % zoomLevel) != 0))
				firstVisible++;
		}
		lastVisible = (firstVisible + visibleSamples);
		currentGraphics.setColor(Color.blue);
		// If there should be a selection fill it with a solid rectangle.
		if ((selectionStart >= 0) && (selectionEnd >= 0)) {
			if (selectionStart <= selectionEnd)
				currentGraphics.fillRect(selectionStart, topMargin, selectionEnd - selectionStart + 1, (getHeight() - 1) - topMargin - bottomMargin);
			else
				currentGraphics.fillRect(selectionEnd, topMargin, selectionStart - selectionEnd + 1, (getHeight() - 1) - topMargin - bottomMargin);
		}
		// Plot the traces.
		drawPlot(currentGraphics, false);
		// Dispose of our instance of Graphics2D to free up resources used by the graphics object and
		// to ensure no further operations will be performed on the context.
		currentGraphics.dispose();
		if (firstPaint) {
			firstPaint = false;
			// The zoom-out decision needs the viewport width, which is only known once the panel
			// is painted inside its JViewport, so it is made here and not in the constructor.
			if (sampleCount > viewWidth - leftMargin - rightMargin) {
				zoomOut();
			}
		}
	}

	/**
	 * Plots the graph to the specified graphics context.
	 *
	 * @param g                The graphics context, which the plot shall be drawn to.
	 * @param forPrintOrExport Specifies whether the graph has to be drawn for printout or export
	 *                         (<code>true</code>, on a white background) or to the screen (<code>false</code>).
	 */
	private final void drawPlot(Graphics2D g, boolean forPrintOrExport) {
		// Clear the whole viewing rectangle if the bitmap is used for printout or export.
		if (forPrintOrExport) {
			// Draw a white background for the printout or export bitmap.
			g.setColor(Color.WHITE);
			g.fillRect(viewX, 0, viewWidth, getHeight());
		}
		// Draw the basic frame.
		g.setColor(forPrintOrExport ? Color.BLACK : Color.LIGHT_GRAY);
		g.drawRect(viewX + leftMargin, topMargin, viewWidth - leftMargin - rightMargin, getHeight() - bottomMargin - topMargin);
		// Draw the horizontal grid lines.
		g.setStroke(shortDashStroke);
		for (int i = 1; i < gridLineCount - 1; i++) {
			// Plot the horizontal line.
			g.drawLine(viewX + leftMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (float) i / (gridLineCount - 1))) + 0.5d), viewX + viewWidth - 1 - rightMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (float) i / (gridLineCount - 1))) + 0.5d));
		}
		// Draw the vertical grid lines (time of sample).
		for (int x = firstVisible; (x < lastVisible) && (x < sampleCount); x++) {
			// Plot a vertical line.
			if ((x != 0) && ((zoomLevel > 0 && x % (1024 / zoomLevel) == 0) || (zoomLevel == 0 && x % (64 * decimation) == 0))) {
				// Draw a vertical line and write the time and the date below it.
				char[] time = SampleTableModel.cells[x][1].toString().substring(10, SampleTableModel.cells[x][1].toString().length()).toCharArray();
				char[] date = SampleTableModel.cells[x][1].toString().substring(0, 8).toCharArray();
				g.drawLine(leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation), topMargin, leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation), getHeight() - 1 - bottomMargin);
				g.drawChars(time, 0, time.length, leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation) - (int) (0.25f * time.length * g.getFont().getSize()), (getHeight() - 1) - bottomMargin + g.getFont().getSize() + 3);
				g.drawChars(date, 0, date.length, leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation) - (int) (0.25f * date.length * g.getFont().getSize()), (getHeight() - 1) - bottomMargin + g.getFont().getSize() + g.getFont().getSize() + 3);
			}
		}
		// Plot the temperature trace (scaled to the temperature axis on the right).
		if (MiviViaJFrame.temperatureCheckBox.isSelected()) {
			g.setColor(Color.RED);
			g.setStroke(thinStroke);

			// Draw magnitude of temperature.
			drawTemperatureTrace(upperBound, lowerBound, g);
			g.setStroke(longDashStroke);
			if (MiviViaJFrame.maxMarkerCheckBox.isSelected())
				// Draw the marker value for the maximum temperature.
				drawLimitLine(SampleTableModel.tempMax, upperBound, lowerBound, true, g);
			if (MiviViaJFrame.minMarkerCheckBox.isSelected())
				// Draw the marker value for the minimum temperature.
				drawLimitLine(SampleTableModel.tempMin, upperBound, lowerBound, false, g);
		}
		if (MiviViaJFrame.zAxisCheckBox.isSelected()) {
			// Draw the Z trace.
			g.setColor(Color.MAGENTA);
			g.setStroke(thinStroke);
			drawTrace(4, rangeMax, rangeMin, g);
			g.setStroke(longDashStroke);
			if (MiviViaJFrame.maxMarkerCheckBox.isSelected())
				// Draw the marker value for the maximum.
				drawMarker(SampleTableModel.zMax, rangeMax, true, 4, g);
			if (MiviViaJFrame.minMarkerCheckBox.isSelected())
				// Draw the marker value for the minimum.
				drawMarker(SampleTableModel.zMin, rangeMax, false, 4, g);
		}
		if (MiviViaJFrame.yAxisCheckBox.isSelected()) {
			// Draw the Y trace.
			g.setColor(Color.PINK);
			g.setStroke(thinStroke);
			drawTrace(3, rangeMax, rangeMin, g);
			g.setStroke(longDashStroke);
			if (MiviViaJFrame.maxMarkerCheckBox.isSelected())
				// Draw the marker value for the maximum.
				drawMarker(SampleTableModel.yMax, rangeMax, true, 3, g);
			if (MiviViaJFrame.minMarkerCheckBox.isSelected())
				// Draw the marker value for the minimum.
				drawMarker(SampleTableModel.yMin, rangeMax, false, 3, g);
		}
		if (MiviViaJFrame.xAxisCheckBox.isSelected()) {
			// Draw the X trace.
			g.setColor(Color.CYAN);
			g.setStroke(thinStroke);
			drawTrace(2, rangeMax, rangeMin, g);
			g.setStroke(longDashStroke);
			if (MiviViaJFrame.maxMarkerCheckBox.isSelected())
				// Draw the marker value for the maximum.
				drawMarker(SampleTableModel.xMax, rangeMax, true, 2, g);
			if (MiviViaJFrame.minMarkerCheckBox.isSelected())
				// Draw the marker value for the minimum.
				drawMarker(SampleTableModel.xMin, rangeMax, false, 2, g);
		}
		if (MiviViaJFrame.isoCheckBox.isSelected()) {
			// Draw the ISO trace.
			g.setColor(Color.GREEN);
			g.setStroke(thickStroke);
			drawTrace(5, rangeMax, rangeMin, g);
			g.setStroke(longDashStroke);
			if (MiviViaJFrame.maxMarkerCheckBox.isSelected())
				// Draw the global maximum value (for the ISO trace).
				drawMarker(SampleTableModel.isoMax, rangeMax, true, 1, g);
			if (MiviViaJFrame.minMarkerCheckBox.isSelected())
				// Draw the global minimum value (for the ISO trace).
				drawMarker(SampleTableModel.isoMin, rangeMax, false, 1, g);
		}
		if (MiviViaJFrame.averageCheckBox.isSelected()) {
			// Draw the trace of the average.
			g.setColor(Color.ORANGE);
			g.setStroke(thickStroke);
			drawTrace(6, rangeMax, rangeMin, g);
			g.setStroke(longDashStroke);
			if (MiviViaJFrame.maxMarkerCheckBox.isSelected())
				// Draw the global maximum value (for the average).
				drawMarker(SampleTableModel.avgMax, rangeMax, true, 0, g);
			if (MiviViaJFrame.minMarkerCheckBox.isSelected())
				// Draw the global minimum value (for the average).
				drawMarker(SampleTableModel.avgMin, rangeMax, false, 0, g);
		}
		// Draw the vertical axes (on the left for the magnitude & on the right for temperature).
		// First clear the margin areas in order to avoid lines through or touching the axis labels.
		g.setColor(forPrintOrExport ? Color.WHITE : Color.BLACK);
		g.fillRect(viewX, topMargin, leftMargin, getHeight());
		g.fillRect(viewX + viewWidth - rightMargin + 1, topMargin, rightMargin, getHeight());
		// Then write the axis labels (on the left for the magnitude & on the right for temperature).
		g.setColor(forPrintOrExport ? Color.BLACK : Color.LIGHT_GRAY);
		char[] label;
		for (int i = 0; i < gridLineCount - 1; i++) {
			// Compute the value and space it.
			if (MiviViaJFrame.dbCheckBox.isSelected()) {
				if (i > 0) {
					// The dB labels count up from rangeMin to 0 in steps of one tenth of rangeMin.
					// The bottom label is left blank.
					label = String.format(valueFormat, (int) (-(gridLineCount - 1 - i) * (-rangeMin / 10.0))).toCharArray();
				} else {
					label = " ".toCharArray();
				}
			} else {
				label = String.format(valueFormat, rangeMax * i / (gridLineCount - 1)).replace(',', '.').toCharArray();
			}
			// Draw the value.
			g.drawChars(label, 0, label.length, viewX + 3, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (float) i / (gridLineCount - 1))) + 0.5d) + (g.getFont().getSize() / 2) - 1);
		}
		// Also draw the unit of the magnitude at the top.
		if (MiviViaJFrame.dbCheckBox.isSelected()) {
			label = "dB".toCharArray();
		} else {
			label = UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]).toCharArray();
		}
		g.drawChars(label, 0, label.length, viewX + 3, g.getFont().getSize());
		// Draw the temperature legend.
		if (MiviViaJFrame.temperatureCheckBox.isSelected()) {
			for (int i = 0; i < gridLineCount - 1; i++) {
				// Compute the value and space it.
				label = String.format("%3.1f", lowerBound + (upperBound - lowerBound) * i / (gridLineCount - 1)).replace(',', '.').toCharArray();
				// Draw the value.
				g.drawChars(label, 0, label.length, viewX + viewWidth - rightMargin + 3, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (float) i / (gridLineCount - 1))) + 0.5d) + (g.getFont().getSize() / 2) - 1);
			}
			// Also draw the unit of the temperature at the top.
			label = (MiviViaJFrame.temperatureUnit == 0 ? "\u00B0" + "C" : "\u00B0" + "F").toCharArray();
			g.drawChars(label, 0, label.length, viewX + viewWidth - rightMargin, g.getFont().getSize());
		}
	}

	/**
	 * Draws the temperature trace, scaled between the given bounds.
	 *
	 * @param max Upper bound of the temperature axis.
	 * @param min Lower bound of the temperature axis.
	 * @param g   The graphics context, which the trace has to be drawn to.
	 */
	private final void drawTemperatureTrace(float max, float min, Graphics2D g) {
		if (visibleSamples > 1) {
			// Init start and end value for scaling the temperature axis.
			if (max == 0.0f)
				max = 1.0f;
			if (max <= min) {
				max = min + 1.0f;
			}
			// Starts one sample before the first visible one so the segment entering from the left
			// edge is drawn. It stops at sampleCount - 1 because each step also reads sample x +
			// 1.
			for (int x = firstVisible > 0 ? firstVisible - 1 : firstVisible; x < (lastVisible < sampleCount ? lastVisible : sampleCount - 1); x++) {
				float y1 = (Float) SampleTableModel.cells[x][7];
				float y2 = (Float) SampleTableModel.cells[x + 1][7];
				// X position is x * zoomLevel / 16 when zoomed, or x / decimation when decimated.
				// The value is mapped linearly from [min, max] to the plot height, with the y axis
				// inverted.
				g.drawLine(leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y1 - min) / (max - min)))) + 0.5d), leftMargin + (zoomLevel > 0 ? (x + 1) * zoomLevel / 16 : (x + 1) / decimation), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y2 - min) / (max - min)))) + 0.5d));
				// At high zoom levels, also mark each sample with a small circle.
				if (zoomLevel > 64) {
					g.drawOval(leftMargin + (x * zoomLevel / 16) - 2, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y1 - min) / (max - min)))) + 0.5d) - 2, 4, 4);
				}
			}
		}
	}

	/**
	 * Draws the specified trace.
	 *
	 * @param column Specifies which column of the data grid has
	 *               to be displayed as trace. This value corresponds
	 *               to the respective display check box.
	 * @param max    Upper value of the magnitude axis.
	 * @param min    Lower value of the magnitude axis.
	 * @param g      The graphics context, which the trace has to be drawn to.
	 */
	private final void drawTrace(int column, float max, float min, Graphics2D g) {
		if (visibleSamples > 1) {
			// Init start and end value for scaling the magnitude axis.
			if (max == 0.0f)
				max = 1.0f;
			if (max <= min) {
				max = min + 1.0f;
			}
			// Plot the specified trace.
			for (int x = firstVisible > 0 ? firstVisible - 1 : firstVisible; x < (lastVisible < sampleCount ? lastVisible : sampleCount - 1); x++) {
				float y1 = (Float) SampleTableModel.cells[x][column];
				float y2 = (Float) SampleTableModel.cells[x + 1][column];
				// Plot the single trace line.
				if (MiviViaJFrame.dbCheckBox.isSelected()) {
					// Negative samples are skipped, which leaves gaps in the trace. A zero sample
					// gives log10(0) = -infinity, and that is clamped to min below.
					if ((y1 >= 0.0f) && (y2 >= 0.0f)) {
						// Converts to dB relative to the axis maximum, so the top of the axis is 0
						// dB. Example: with dbScale 20, a value of 0.1 * max gives -20 dB.
						y1 = (float) (dbScale * (Math.log10(y1 / max)));
						y2 = (float) (dbScale * (Math.log10(y2 / max)));
						// Clamp values below the lower range limit.
						if (y1 < min) {
							y1 = min;
						}
						if (y2 < min) {
							y2 = min;
						}
						// In dB mode the axis runs from min (a negative value) up to 0, so the
						// span is -min.
						g.drawLine(leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y1 - min) / (-min)))) + 0.5d), leftMargin + (zoomLevel > 0 ? (x + 1) * zoomLevel / 16 : (x + 1) / decimation), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y2 - min) / (-min)))) + 0.5d));
						// At high zoom levels, also mark each sample with a small circle.
						if (zoomLevel > 64) {
							g.drawOval(leftMargin + (x * zoomLevel / 16) - 2, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y1 - min) / (-min)))) + 0.5d) - 2, 4, 4);
						}
					}
				} else {
					// Plot the linear trace.
					if ((y1 >= 0.0f) && (y2 >= 0.0f)) {
						g.drawLine(leftMargin + (zoomLevel > 0 ? x * zoomLevel / 16 : x / decimation), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y1 - min) / (max - min)))) + 0.5d), leftMargin + (zoomLevel > 0 ? (x + 1) * zoomLevel / 16 : (x + 1) / decimation), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y2 - min) / (max - min)))) + 0.5d));
						// At high zoom levels, also mark each sample with a small circle.
						if (zoomLevel > 64) {
							g.drawOval(leftMargin + (x * zoomLevel / 16) - 2, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((y1 - min) / (max - min)))) + 0.5d) - 2, 4, 4);
						}
					}
				}

			}
		}
	}

	/**
	 * Draws the specified marker line and its label.
	 *
	 * @param value The value represented by the marker to be drawn.
	 * @param max   Upper value of the magnitude axis (linear mode).
	 * @param above Whether the label is written above (<code>true</code>) or below the line.
	 * @param slot  Horizontal slot of the label, so labels of different traces do not overlap.
	 * @param g     The graphics context, which the marker has to be drawn to.
	 */
	private final void drawMarker(float value, float max, boolean above, int slot, Graphics2D g) {
		if (visibleSamples > 1) {
			if (MiviViaJFrame.dbCheckBox.isSelected()) {
				// Init start and end value for scaling the magnitude axis and compute the dB value of the marker.
				float min = rangeMin;
				float refMax = rangeMax;
				if (refMax == 0.0f)
					refMax = 1.0f;
				if (refMax <= min) {
					refMax = min + 1.0f;
				}
				if (value > 0f) {
					// Values are mapped as in drawTrace. A zero value lands exactly on min and a
					// negative value lands below it, so the range check that follows suppresses
					// both.
					value = (float) (dbScale * (Math.log10(value / refMax)));
				} else if (value == 0f) {
					value = rangeMin;
				} else {
					value = rangeMin - 1f;
				}
				// Only plot values within the dB range.
				if (value > min && value <= 0f) {
					// Plot the marker.
					g.drawLine(viewX + leftMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((value - min) / (-min)))) + 0.5d), viewX + viewWidth - rightMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((value - min) / (-min)))) + 0.5d));
					// Write the marker value.
					char[] label = String.format("%.1f", value).toCharArray();
					// slot * 10 font sizes shifts each trace's label sideways so labels from
					// different traces do not overlap.
					g.drawChars(label, 0, label.length, (viewX + leftMargin + 5) + slot * 10 * currentGraphics.getFont().getSize(), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((value - min) / (-min)))) + 0.5d) + (above ? -3 : currentGraphics.getFont().getSize() + 1));
				}
			} else {
				// Plot the marker for non-negative values.
				if (value >= 0.0f) {
					g.drawLine(viewX + leftMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (value / max))) + 0.5d), viewX + viewWidth - rightMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (value / max))) + 0.5d));
					char[] label = UnitConverter.formatValueByRange(value, MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]).toCharArray();
					g.drawChars(label, 0, label.length, (viewX + leftMargin + 5) + slot * 10 * currentGraphics.getFont().getSize(), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - (value / max))) + 0.5d) + (above ? -3 : currentGraphics.getFont().getSize() + 1));
				}
			}
		}
	}

	private final void drawLimitLine(float value, float max, float min, boolean above, Graphics2D g) {
		if (visibleSamples > 1) {
			// Init start and end value for scaling the temperature axis.
			if (max == 0.0f)
				max = 1.0f;
			if (max <= min) {
				max = min + 1.0f;
			}
			if (value >= min) {
				g.drawLine(viewX + leftMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((value - min) / (max - min)))) + 0.5d), viewX + viewWidth - rightMargin, topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((value - min) / (max - min)))) + 0.5d));
				// The temperature label is offset by 50 font sizes, which keeps it clear of the
				// magnitude marker slots 0 to 4.
				g.drawChars(Float.toString(value).toCharArray(), 0, Float.toString(value).toCharArray().length, (viewX + leftMargin + 5) + 50 * currentGraphics.getFont().getSize(), topMargin + (int) (((getHeight() - bottomMargin - topMargin) * (1d - ((value - min) / (max - min)))) + 0.5d) + (above ? -3 : currentGraphics.getFont().getSize() + 1));
			}
		}
	}

	/***
	 * Zooms in the displayed plot (horizontal only).
	 */
	public final void zoomIn() {
		if (zoomLevel == 0) {
			zoomLevel = 1;
			// Tell the plot area to adjust the width of the canvas and also auto-scroll if necessary.
			setPreferredSize(new Dimension(leftMargin + rightMargin + (zoomLevel * sampleCount / 16), getPreferredSize().height));
			needsScroll = true;
			// The scroll target is computed with zoomLevel * sampleCount / 2 while the width uses
			// / 16. It takes effect on the next paint through needsScroll.
			scrollBounds.setBounds(leftMargin + rightMargin + (zoomLevel * sampleCount / 2), viewBounds.y + viewBounds.height, viewBounds.width, viewBounds.height);
			revalidate();
			// Update the selected area from the selection of the data grid.
			updateSelection();
			repaint();
		} else if (zoomLevel < 1024) {
			// Double the zoom level.
			zoomLevel <<= 1;
			// Tell the plot area to auto-scroll if necessary.
			scrollBounds.setBounds((int) (viewBounds.x * 2.0d + viewBounds.width / 2.0d), viewBounds.y + viewBounds.height, viewBounds.width, viewBounds.height);
			// Tell the plot area to adjust the width of the canvas and also auto-scroll if necessary.
			setPreferredSize(new Dimension(leftMargin + rightMargin + (zoomLevel * sampleCount / 16), getPreferredSize().height));
			needsScroll = true;
			revalidate();
			// Update the selected area from the selection of the data grid.
			updateSelection();
			repaint();
		}
	}

	/***
	 * Zooms out the displayed plot (horizontal only).
	 */
	public final void zoomOut() {
		// Halve the zoom level.
		if (zoomLevel > 1) {
			zoomLevel >>= 1;
			// Tell the plot area to auto-scroll if necessary.
			scrollBounds.setBounds((int) (viewBounds.x / 2.0d - viewBounds.width / 4.0d), viewBounds.y - viewBounds.height, viewBounds.width, viewBounds.height);
			// Tell the plot area to adjust the width of the canvas and also auto-scroll if necessary.
			setPreferredSize(new Dimension(leftMargin + rightMargin + (zoomLevel * sampleCount / 16), getPreferredSize().height));
			needsScroll = true;
			revalidate();
			// Update the selected area from the selection of the data grid.
			updateSelection();
			repaint();
		} else if (zoomLevel == 1) {
			// Decimation is only entered when, even at zoom level 1 (1/16 pixel per sample), the
			// data is still wider than the plot area.
			if ((sampleCount / 16) > (viewWidth - leftMargin - rightMargin)) {
				// Switch to decimation (the samples are distributed so that they fit the panel).
				zoomLevel = 0;
				// Adjust data decimation so the samples can correctly be distributed.
				decimation = (sampleCount / (viewWidth - leftMargin - rightMargin)) + 1;
				// Tell the plot area to adjust the width of the canvas and also auto-scroll if necessary.
				setPreferredSize(new Dimension(leftMargin + rightMargin + sampleCount / decimation + 1, getPreferredSize().height));
				needsScroll = true;
				revalidate();
				// Update the selected area from the selection of the data grid.
				updateSelection();
				repaint();
			}
		}
	}

	private final void showTooltip(Point p) {
		// Retrieve sample coordinate according to the zoom level and decimation.
		int sample = -1;
		if ((p.x >= viewX + leftMargin) && (p.x <= viewX + viewWidth - rightMargin)) {
			if (zoomLevel > 0) {
				// Inverse of the x mapping, rounded to the nearest sample. Points outside the data
				// range give -1, which hides the tooltip.
				sample = (int) (((float) (16 * (p.x - leftMargin)) / zoomLevel) + 0.5f);
			} else {
				// In decimated mode each pixel represents decimation samples, so the sample index
				// is the pixel offset multiplied by decimation.
				sample = (int) (((float) (p.x - leftMargin) * decimation) + 0.5f);
			}
			if ((sample < 0) || (sample >= sampleCount)) {
				sample = -1;
			}
		}
		// Hide the tooltip if no valid sample value could be computed.
		if (sample < 0) {
			hideTooltip();
			return;
		}
		// Create the HTML-formatted string output.
		if (MiviViaJFrame.dbCheckBox.isSelected()) {
			tooltipLabel.setText("<HTML>" +
				"<i>Time:</i>\u00A0" + SampleTableModel.cells[sample][1].toString().substring(10, SampleTableModel.cells[sample][1].toString().length()) + '\u00A0' +
				"<BR><i>Date:</i>\u00A0" + SampleTableModel.cells[sample][1].toString().substring(0, 8) + '\u00A0' +
				(MiviViaJFrame.isoCheckBox.isSelected() ? "<BR>\u00A0<i>ISO:</i>\u00A0" + String.format("%.1f", (float) (dbScale * Math.log10((Float) SampleTableModel.cells[sample][5] / SampleTableModel.isoMax))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
				(MiviViaJFrame.averageCheckBox.isSelected() ? "<BR>\u00A0<i>AVG:</i>\u00A0" + ((Float) SampleTableModel.cells[sample][6] >= 0f ? (String.format("%.1f", (float) (dbScale * Math.log10((Float) SampleTableModel.cells[sample][6] / SampleTableModel.isoMax))).replace(',', '.') + '\u00A0' + "dB\u00A0") : "n/a\u00A0") : "") +
				(MiviViaJFrame.xAxisCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0" + String.format("%.1f", (float) (dbScale * Math.log10((Float) SampleTableModel.cells[sample][2] / SampleTableModel.isoMax))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
				(MiviViaJFrame.yAxisCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0" + String.format("%.1f", (float) (dbScale * Math.log10((Float) SampleTableModel.cells[sample][3] / SampleTableModel.isoMax))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
				(MiviViaJFrame.zAxisCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0" + String.format("%.1f", (float) (dbScale * Math.log10((Float) SampleTableModel.cells[sample][4] / SampleTableModel.isoMax))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
				(MiviViaJFrame.temperatureCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0" + String.format("%.1f", SampleTableModel.cells[sample][7]) + '\u00A0' + (MiviViaJFrame.temperatureUnit == 0 ? "\u00B0" + "C" : "\u00B0" + "F") + '\u00A0' : "") +
				"</HTML>");
		} else {
			tooltipLabel.setText("<HTML>" +
				"<i>Time:</i>\u00A0" + SampleTableModel.cells[sample][1].toString().substring(10, SampleTableModel.cells[sample][1].toString().length()) + '\u00A0' +
				"<BR><i>Date:</i>\u00A0" + SampleTableModel.cells[sample][1].toString().substring(0, 8) + '\u00A0' +
				(MiviViaJFrame.isoCheckBox.isSelected() ? "<BR>\u00A0<i>ISO:</i>\u00A0" + UnitConverter.formatValueByRange((Float) SampleTableModel.cells[sample][5], MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' + UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' : "") +
				(MiviViaJFrame.averageCheckBox.isSelected() ? "<BR>\u00A0<i>AVG:</i>\u00A0" + ((Float) SampleTableModel.cells[sample][6] >= 0f ? (UnitConverter.formatValueByRange((Float) SampleTableModel.cells[sample][6], MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' + UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0') : "n/a\u00A0") : "") +
				(MiviViaJFrame.xAxisCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0" + UnitConverter.formatValueByRange((Float) SampleTableModel.cells[sample][2], MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' + UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' : "") +
				(MiviViaJFrame.yAxisCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0" + UnitConverter.formatValueByRange((Float) SampleTableModel.cells[sample][3], MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' + UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' : "") +
				(MiviViaJFrame.zAxisCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0" + UnitConverter.formatValueByRange((Float) SampleTableModel.cells[sample][4], MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' + UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]) + '\u00A0' : "") +
				(MiviViaJFrame.temperatureCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0" + String.format("%.1f", SampleTableModel.cells[sample][7]) + '\u00A0' + (MiviViaJFrame.temperatureUnit == 0 ? "\u00B0" + "C" : "\u00B0" + "F") + '\u00A0' : "") +
				"</HTML>");
		}
		// Set the location of the tooltip window to the current mouse point.
		p.x += getLocationOnScreen().x + 16;
		p.y += getLocationOnScreen().y + 16;
		// Show the immediate tooltip window.
		tooltipWindow.pack();
		tooltipWindow.setLocation(p);
		tooltipWindow.setVisible(true);
		repaint();
	}

	private final void hideTooltip() {
		// dispose releases the native window; a later setVisible(true) re-creates it.
		tooltipWindow.dispose();
		repaint();
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		lastPoint = e.getPoint();
		// A press outside the plot area clears the selection. A press inside starts a new
		// one-pixel selection. Both changes are pushed to the data table.
		if ((lastPoint.x < leftMargin) || (lastPoint.x > getWidth() - 1 - rightMargin) ||
				(lastPoint.y < topMargin) || (lastPoint.y > getHeight() - 1 - bottomMargin)) {
			if ((selectionStart != -1) || (selectionEnd != -1)) {
				selectionStart = -1;
				selectionEnd = -1;
				repaint();
				applySelection();
			}
		} else {
			if ((selectionStart != lastPoint.x) || (selectionEnd != lastPoint.x)) {
				selectionStart = lastPoint.x;
				selectionEnd = lastPoint.x;
				repaint();
				applySelection();
			}
		}
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
	}

	@Override
	public final void mouseEntered(MouseEvent e) {
		showTooltip(e.getPoint());
	}

	@Override
	public final void mouseExited(MouseEvent e) {
		hideTooltip();
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		showTooltip(e.getPoint());
		// If the drag started outside the plot, the press left selectionStart at -1, so nothing is
		// selected while dragging.
		if (selectionStart < leftMargin) {
			selectionEnd = -1;
			selectionStart = -1;
			return;
		}
		lastPoint = e.getPoint();
		// Drag points outside the plot area are ignored, and the last selection end inside the
		// plot is kept.
		if ((lastPoint.x < leftMargin) || (lastPoint.x > getWidth() - 1 - rightMargin) ||
				(lastPoint.y < topMargin) || (lastPoint.y > getHeight() - 1 - bottomMargin)) {
		} else {
			selectionEnd = lastPoint.x;
			repaint();
			applySelection();
		}
	}

	@Override
	public final void mouseMoved(MouseEvent e) {
		showTooltip(e.getPoint());
	}

	@Override
	public final void mouseWheelMoved(MouseWheelEvent e) {
	}

	/***
	 * Adjusts the display range of the plot to fit the min. and max. value of the plot.
	 * Additionally computes and stores an appropriate gridding for the magnitude.
	 */
	public final void updateScale() {
		int exp;
		if (!MiviViaJFrame.dbCheckBox.isSelected()) {
			// Init start and end value for scaling the magnitude axis.
			rangeMin = 0f;
			rangeMax = SampleTableModel.isoMax;
			// Avoid a zero range value (would lead to dividing by zero).
			// Round the max. value up to 1 exponent higher.
			if (rangeMax == 0f)
				rangeMax = 0.005f;
			if (rangeMax < 1.0f) {
				// For values below 1, the exponent is one decade below the value. rangeMax is then
				// rounded up to the next step of that decade. Example: isoMax 0.034 gives exp -2
				// and rangeMax 0.04.
				exp = (((int) ((Math.log10(rangeMax)) - 1.0)));
				rangeMax = (float) ((int) ((SampleTableModel.isoMax / (float) Math.pow(10.0, exp)) + 1.0f)) * (float) Math.pow(10.0, exp);
				// The left margin widens by 6 pixels for each extra decimal that the label format
				// needs.
				leftMargin = 6 * (4 - exp);
				valueFormat = "%." + (1 - exp) + "f";
			} else {
				exp = (((int) (Math.log10(rangeMax))));
				// Rounds up to the next multiple of the leading decade. Example: isoMax 340 gives
				// exp 2 and rangeMax 400, with the label format "%.0f" and a margin of 24.
				rangeMax = (float) ((int) ((SampleTableModel.isoMax / (float) Math.pow(10.0, exp)) + 1.0f)) * (float) Math.pow(10.0, exp);
				if (exp == 0) {
					leftMargin = 24;
					valueFormat = "%.1f";
				} else {
					leftMargin = 6 * (exp + 2);
					valueFormat = "%.0f";
				}
			}
			return;
		}
		// Choose the dB factor depending on the unit of the probe.
		if (UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[(Integer) MiviViaJFrame.probeSpinner.getValue() - 1]).endsWith("2")) {
			dbScale = 10.0f;
		} else {
			dbScale = 20.0f;
		}
		// Init start and end value for scaling the magnitude axis.
		this.rangeMax = SampleTableModel.isoMax;
		this.rangeMin = SampleTableModel.isoMin;
		// Avoid negative or zero range values (leading to lower infinity).
		if ((rangeMax <= 0) || (rangeMin <= 0)) {
			rangeMin = -100.0f;
		} else {
			// Compute the min. range value in dB and round it down to a multiple of 10 dB.
			rangeMin = (float) (dbScale * (Math.log10(SampleTableModel.isoMin / SampleTableModel.isoMax)));
			// Rounds the dB minimum down to the next lower multiple of 10. Example: -34.5 dB gives
			// -40, and an exact -30 also gives -40.
			rangeMin = ((int) -rangeMin / 10 + 1) * -10.0f;
			// Limit the minimum range to -100dB.
			if (rangeMin < -100.0f)
				rangeMin = -100.0f;
		}
		leftMargin = 21;
		valueFormat = "%d";
	}

	/***
	 * Updates the selected area of the plot from the selection of the data grid.
	 */
	public final void updateSelection() {
		if (MiviViaJFrame.dataTable.getSelectedRow() >= 0) {
			// Convert the selected rows into pixel positions.
			if (zoomLevel > 0) {
				// In zoomed mode, half a sample's width (zoomLevel / 32) is added on each side, so
				// the highlight covers the selected samples and is centred on them.
				selectionStart = MiviViaJFrame.dataTable.getSelectedRow() * zoomLevel / 16 + leftMargin - zoomLevel / 32;
				selectionEnd = (MiviViaJFrame.dataTable.getSelectedRow() + MiviViaJFrame.dataTable.getSelectedRowCount() - 1) * zoomLevel / 16 + leftMargin + zoomLevel / 32;
			} else {
				selectionStart = MiviViaJFrame.dataTable.getSelectedRow() / decimation + leftMargin;
				// In decimated mode, 1 is added to the end so that a single-row selection is at
				// least two pixels wide.
				selectionEnd = (MiviViaJFrame.dataTable.getSelectedRow() + MiviViaJFrame.dataTable.getSelectedRowCount() - 1) / decimation + leftMargin + 1;
			}
			if (selectionStart < leftMargin) {
				selectionStart = leftMargin;
			}
			if (zoomLevel > 0) {
				// The selection end is clamped to the last pixel of the data so the highlight does
				// not extend past the trace.
				if (selectionEnd > leftMargin + (sampleCount * zoomLevel / 16) - 1) {
					selectionEnd = leftMargin + (sampleCount * zoomLevel / 16) - 1;
				}
			} else {
				if (selectionEnd > leftMargin + (sampleCount / decimation) - 1) {
					selectionEnd = leftMargin + (sampleCount / decimation) - 1;
				}
			}
		} else {
			selectionStart = -1;
			selectionEnd = -1;
		}
	}

	private void applySelection() {
		if ((selectionStart >= leftMargin) && (selectionEnd >= leftMargin)) {
			int start, end;
			if (zoomLevel > 0) {
				// The pixel positions are converted back to row indices with the same rounding as
				// showTooltip. Rows beyond the table are clamped to the last row. If both ends lie
				// beyond it, the selection is cleared.
				start = (int) (((float) (16 * (selectionStart - leftMargin)) / zoomLevel) + 0.5f);
				end = (int) (((float) (16 * (selectionEnd - leftMargin)) / zoomLevel) + 0.5f);
			} else {
				start = (int) (((float) (selectionStart - leftMargin) * decimation) + 0.5f);
				end = (int) (((float) (selectionEnd - leftMargin) * decimation) + 0.5f);
			}
			if ((start >= MiviViaJFrame.dataTable.getRowCount()) && (end >= MiviViaJFrame.dataTable.getRowCount())) {
				MiviViaJFrame.dataTable.clearSelection();
			} else {
				if (start >= MiviViaJFrame.dataTable.getRowCount()) {
					start = MiviViaJFrame.dataTable.getRowCount() - 1;
				}
				if (end >= MiviViaJFrame.dataTable.getRowCount()) {
					end = MiviViaJFrame.dataTable.getRowCount() - 1;
				}
				// setRowSelectionInterval accepts start greater than end, so a drag to the left
				// also works.
				MiviViaJFrame.dataTable.setRowSelectionInterval(start, end);
			}
		} else {
			MiviViaJFrame.dataTable.clearSelection();
		}
		// Scroll the data grid to the selected rows.
		Rectangle selectedCellBounds = (Rectangle) MiviViaJFrame.dataTable.getCellRect(MiviViaJFrame.dataTable.getSelectedRow(), MiviViaJFrame.dataTable.getSelectedColumn(), false).clone();
		selectedCellBounds.height *= 20;
		MiviViaJFrame.dataTable.scrollRectToVisible(selectedCellBounds);
	}

	final BufferedImage renderImage(boolean forPrintOrExport) {
		// Create a buffered image using the default color model.
		BufferedImage bufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		// Obtain a Graphics2D instance for drawing to the image.
		Graphics2D graphics = bufferedImage.createGraphics();
		// Enable anti-aliasing for nicer text rendering.
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Plot the traces.
		drawPlot(graphics, forPrintOrExport);
		// Dispose of the Graphics2D instance to free up resources used by the graphics object
		// and to ensure no further operations will be performed on the context.
		graphics.dispose();
		// Return a subimage (of the visible area) to the caller method.
		return bufferedImage.getSubimage(viewX, 0, viewWidth, bufferedImage.getHeight());
	}
}
