/*
 * Builds, once in the constructor, a table of the stored acquisition whose 1-based number the
 * probe spinner shows. Each row gets a number, a time that steps from the acquisition start by the
 * sample interval, and x, y, z, iso and average values converted by convertToUnit for that probe.
 * It also gets a display temperature, and the running minima and maxima are gathered along the
 * way. The grid and the extremes are public static fields, so they hold the values of the model
 * built last. Building also sets the shared probe and temperature unit labels, and the remaining
 * methods serve the grid to a JTable.
 */
package mivivia;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.table.AbstractTableModel;

public final class SampleTableModel extends AbstractTableModel {
    private int rowCount;
    private String[] columnNames = {
	"Nr",
	"Time",
	"X",
	"Y",
	"Z",
	"Iso",
	"Avg",
	"Temp"
    };
    /**
     * Overwritten by each construction, and left as they were when the acquisition has no samples.
     */
    public static float isoMax;
    public static float avgMax;
    public static float xMax;
    public static float yMax;
    public static float zMax;
    public static float tempMax;
    public static float isoMin;
    public static float avgMin;
    public static float xMin;
    public static float yMin;
    public static float zMin;
    public static float tempMin;
    /**
     * Replaced by each new model, so any reader sees the grid of the model built last.
     */
    public static Object[][] cells;
    private Class[] columnClasses = {
	Integer.class,
	String.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class
    };

    /**
     * The spinner value must be an Integer from 1 up to the number of stored acquisitions, or the
     * array lookups throw.
     */
    SampleTableModel() {
	// The spinner is 1-based while the device arrays are 0-based, so every index into meter
	// subtracts 1.
	MiviViaJFrame.probeLabel = UnitConverter.unitLabel(MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	// temperatureUnit 1 selects Fahrenheit
	if (MiviViaJFrame.temperatureUnit == 1) {
	    MiviViaJFrame.temperatureUnitLabel = "°F";
	} else {
	    MiviViaJFrame.temperatureUnitLabel = "°C";
	}
	// columnNames is per instance, so each new model appends labels to plain names, giving headers
	// such as "Temp (°C)".
	columnNames[2] = columnNames[2] + " (" + MiviViaJFrame.probeLabel + ")";
	columnNames[3] = columnNames[3] + " (" + MiviViaJFrame.probeLabel + ")";
	columnNames[4] = columnNames[4] + " (" + MiviViaJFrame.probeLabel + ")";
	columnNames[5] = columnNames[5] + " (" + MiviViaJFrame.probeLabel + ")";
	columnNames[6] = columnNames[6] + " (" + MiviViaJFrame.probeLabel + ")";
	columnNames[7] = columnNames[7] + " (" + MiviViaJFrame.temperatureUnitLabel + ")";
	// nSample fixes the row count; with zero the loop never runs.
	rowCount = MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].nSample;
	cells = new Object[rowCount][8];

	Date date = new Date();
	// The zone offset is subtracted once, at the acquisition start, and later rows only add the
	// interval.
	date.setTime(MiviViaJFrame.meter.acquDate[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.acquDate[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].getTime()));
	for (int i = 0; i < rowCount; i++) {
	    cells[i][0] = i + 1;
	    // The time is formatted before the step, so row 1 shows the start and, with a tSample of
	    // 10, row 4 shows the start plus 30 seconds.
	    cells[i][1] = MiviViaJFrame.dateFormat.format(date).replace('-',  '/') + ", " +  MiviViaJFrame.timeFormat.format(date).replace('.', ':');
	    date.setTime(date.getTime() + 1000 * MiviViaJFrame.meter.tSample[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	    cells[i][2] = UnitConverter.convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].x[i], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	    cells[i][3] = UnitConverter.convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].y[i], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	    cells[i][4] = UnitConverter.convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].z[i], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	    cells[i][5] = UnitConverter.convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].iso[i], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	    // A negative rms value marks no average and is stored as -1 without conversion.
	    if (MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].rms[i] >= 0) {
		cells[i][6] = UnitConverter.convertToUnit(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].rms[i], MiviViaJFrame.meter.pNProbe[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]);
	    } else {
		cells[i][6] = -1f;
	    }
	    cells[i][7] = UnitConverter.toDisplayTemperature(MiviViaJFrame.meter.acquDat[((Integer) MiviViaJFrame.probeSpinner.getValue()).intValue() - 1].t[i]);
	    // The first row seeds every extreme; an average of -1 seeds both average extremes with -1.
	    if (i == 0) {
		xMax = (float) cells[0][2];
		xMin = (float) cells[0][2];
		yMax = (float) cells[0][3];
		yMin = (float) cells[0][3];
		zMax = (float) cells[0][4];
		zMin = (float) cells[0][4];
		isoMax = (float) cells[0][5];
		isoMin = (float) cells[0][5];
		avgMax = (float) cells[0][6];
		if ((float) cells[0][6] >= 0f) {
		    avgMax = (float) cells[0][6];
		} else {
		    avgMax = -1f;
		}
		if ((float) cells[0][6] >= 0f) {
		    avgMin = (float) cells[0][6];
		} else {
		    avgMin = -1f;
		}
		tempMax = (float) cells[0][7];
		tempMin = (float) cells[0][7];
	    } else {
		if ((float) cells[i][2] > xMax) {
		    xMax = (float) cells[i][2];
		}
		if ((float) cells[i][2] < xMin) {
		    xMin = (float) cells[i][2];
		}
		if ((float) cells[i][3] > yMax) {
		    yMax = (float) cells[i][3];
		}
		if ((float) cells[i][3] < yMin) {
		    yMin = (float) cells[i][3];
		}
		if ((float) cells[i][4] > zMax) {
		    zMax = (float) cells[i][4];
		}
		if ((float) cells[i][4] < zMin) {
		    zMin = (float) cells[i][4];
		}
		if ((float) cells[i][5] > isoMax) {
		    isoMax = (float) cells[i][5];
		}
		if ((float) cells[i][5] < isoMin) {
		    isoMin = (float) cells[i][5];
		}
		// Averages below zero are skipped, and an avgMin still at -1 takes the first valid
		// average, so averages -1, 2, 3 give avgMin 2 and avgMax 3.
		if ((float) cells[i][6] >= 0.0f && (float) cells[i][6] > avgMax) {
		    avgMax = (float) cells[i][6];
		}
		if (((float) cells[i][6] >= 0.0f) && ((float) cells[i][6] < avgMin || avgMin < 0f)) {
		    avgMin = (float) cells[i][6];
		}
		if ((float) cells[i][7] > tempMax) {
		    tempMax = (float) cells[i][7];
		}
		if ((float) cells[i][7] < tempMin) {
		    tempMin = (float) cells[i][7];
		}
	    }
	}
    }

    public final int getRowCount() {
	return rowCount;
    }

    public final int getColumnCount() {
	return columnNames.length;
    }

    public final String getColumnName(int column) {
	return columnNames[column];
    }

    public final Object getValueAt(int row, int column) {
	return cells[row][column];
    }

    /**
     * Parallel to columnNames; the Float entries let JTable render columns 2 to 7 as numbers.
     */
    public final Class getColumnClass(int c) {
	return columnClasses[c];
    }
}
