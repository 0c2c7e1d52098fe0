/*
 * Copies the meter's oneshot records into a grid of display values, once, in the constructor, and
 * serves that grid to a JTable. There is one row per record and twelve columns. Timestamps are
 * shifted and formatted as text, a missing average becomes -1, the probe code becomes a model
 * name, and the filter and GPS flags become words. Only a Probe cell other than "Unknown" and a
 * Gps cell reading "Lock" report themselves editable.
 */
package mivivia;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.table.AbstractTableModel;

public final class OneshotTableModel extends AbstractTableModel {
    private int rowCount;
    private Object[][] cells;
    private String[] columnNames = {
	"Nr",
	"Time",
	"X",
	"Y",
	"Z",
	"Iso",
	"Avg",
	"Max",
	"T",
	"Filter",
	"Probe",
	"Gps"
    };
    /**
     * Parallel to columnNames by index; JTable picks each column's default renderer from these
     * classes.
     */
    private Class[] columnClasses = {
	Integer.class,
	String.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class,
	Float.class,
	String.class,
	String.class,
	String.class
    };

    /**
     * Requires MiviViaJFrame.meter.oneshot to be filled in; its length fixes the row count, and a
     * zero-length array gives an empty table.
     */
    OneshotTableModel() {
	// temperatureUnit 1 selects Fahrenheit
	if (MiviViaJFrame.temperatureUnit == 1) {
	    MiviViaJFrame.temperatureUnitLabel = "°F";
	} else {
	    MiviViaJFrame.temperatureUnitLabel = "°C";
	}
	// columnNames is per instance, so each new model appends the unit to a fresh "T", giving "T
	// (°C)" or "T (°F)".
	columnNames[8] = columnNames[8] + " (" + MiviViaJFrame.temperatureUnitLabel + ")";
	rowCount = MiviViaJFrame.meter.oneshot.length;	
	cells = new Object[rowCount][12];

	Date date = new Date();
	for (int i = 0; i < rowCount; i++) {
	    // Subtracts the default time zone's offset at that instant before formatting; with an
	    // offset of one hour, a stored 12:00 is shown as 11:00.
	    date.setTime(MiviViaJFrame.meter.oneshot[i].rtc_Counter.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[i].rtc_Counter.getTime()));
	    cells[i][0] = i + 1;
	    // The formatters' separators are rewritten, so a time of "12.30.05" is shown as "12:30:05"
	    // and dashes in the date become slashes.
	    cells[i][1] = MiviViaJFrame.dateFormat.format(date).replace('-',  '/') + ", " +  MiviViaJFrame.timeFormat.format(date).replace('.', ':');
	    cells[i][2] = MiviViaJFrame.meter.oneshot[i].ex;
	    cells[i][3] = MiviViaJFrame.meter.oneshot[i].ey;
	    cells[i][4] = MiviViaJFrame.meter.oneshot[i].ez;
	    cells[i][5] = MiviViaJFrame.meter.oneshot[i].eiso;
	    if (MiviViaJFrame.meter.oneshot[i].avgGood) {
		cells[i][6] = MiviViaJFrame.meter.oneshot[i].eavg;
	    } else {
		// -1 marks a record whose average is not valid.
		cells[i][6] = -1f;
	    }
	    cells[i][7] = MiviViaJFrame.meter.oneshot[i].emax;
	    cells[i][8] = UnitConverter.toDisplayTemperature(MiviViaJFrame.meter.oneshot[i].temper);
	    if (MiviViaJFrame.meter.oneshot[i].flagFilter) {
		cells[i][9] = " On ";
	    } else {
		cells[i][9] = "Off ";
	    }
	    // Bits 4 to 11 of pNProbe become hex digits and the low four bits a letter counted from
	    // 'A'; pNProbe 0x123 gives "12D" before padTo3Digits and probeModelName.
	    cells[i][10] = UnitConverter.probeModelName(UnitConverter.padTo3Digits(Integer.toHexString((MiviViaJFrame.meter.oneshot[i].pNProbe >> 4) & 0xFF) + (char)('A' + (MiviViaJFrame.meter.oneshot[i].pNProbe & 0x0F))));
	    if (!MiviViaJFrame.meter.oneshot[i].flagGps) {
		cells[i][11] = "Off";
	    } else {
		if (MiviViaJFrame.meter.oneshot[i].gpsLocked) {
		    cells[i][11] = "Lock";
		} else {
		    cells[i][11] = "Unlock";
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
     * Only columns 10 and 11 can be editable, and only according to the text stored in that row.
     */
    public final boolean isCellEditable(int row, int col) {
	if (col == 10) {
	    if (!cells[row][10].toString().equals("Unknown")) {
		return true;
	    }
	} else if (col == 11) {
	    if (cells[row][11].toString().equals("Lock")) {
		return true;
	    }
	}
	return false;
    }

    public final Class getColumnClass(int c) {
	return columnClasses[c];
    }
}
