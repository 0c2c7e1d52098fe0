/*
 * When a snapshot button is pressed, this listener ends the table edit, records the row and copies
 * that row's entry from the meter's oneshot array into static fields of the frame, then shows a
 * dialog. Column 10 fills the probe detail fields (serial, production and test dates, type,
 * frequency range) and opens the snapshot dialog. Column 11 fills the GPS fields and opens the
 * probe dialog. It reads row, column, value and table from the editor, so
 * getTableCellEditorComponent must have run for the pressed cell.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

/**
 * A listener for the snapshot button in the snapshot table editor.
 *
 */
final class SnapshotButtonListener implements ActionListener { 

	// Constructor ------------------------------------------------------------
	
    /**
     * Constructs a listener for the snapshot button in the snapshot table editor.
     * 
     * @param editor whose button this listener handles
     */
	SnapshotButtonListener(ButtonCellEditor editor) { this.editor = editor; }
	
	// Implementation (ActionListener) ----------------------------------------
	
    /**
     * Show the snapshot details dialog (column 10) or the probe GPS
     * dialog (column 11) for the edited row.
     * 
     * @param event button press
     */
	public void actionPerformed(ActionEvent event) { 
		// Editing ends before the row data is read; the editor's row, column, value and table
		// fields keep their values afterwards.
		editor.fireEditingStopped();
		// selectedRow is static, so it holds the last pressed row across all editors.
		editor.selectedRow = editor.row;
		if (editor.column == 10) { 
			// Subtracts the default zone's offset at that instant; with an offset of +1 h the time
			// moves back 3600000 ms, so local formatting shows the stored clock values.
			editor.prodDate.setTime(
					((MiviViaJFrame.meter.oneshot[editor.row].prodDateProbe.getTime() -
					TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[editor.row].prodDateProbe.getTime())))); 
			editor.testDate.setTime(
					((MiviViaJFrame.meter.oneshot[editor.row].testDateProbe.getTime() -
					TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[editor.row].testDateProbe.getTime()))));
			MiviViaJFrame.valueField.setText(
					editor.value.toString());
			// A prefix of 058 is used when bits 14 and 15 of the meter serial are both clear, and
			// 059 otherwise; the number is 1 plus the low 16 bits of sNProbe, so 41 becomes 42.
			if ((MiviViaJFrame.meter.serialNumber & 0xC000) == 0)
				MiviViaJFrame.serialField.setText("058" +
						UnitConverter.padTo4Digits(
								Integer.toString(1 + (MiviViaJFrame.meter.oneshot[editor.row].sNProbe & 0x0000ffff))));						
			else MiviViaJFrame.serialField.setText("059" +
						UnitConverter.padTo4Digits(
								Integer.toString(1 + (MiviViaJFrame.meter.oneshot[editor.row].sNProbe & 0x0000ffff))));						
			MiviViaJFrame.prodDateField.setText(
					MiviViaJFrame.dateFormat.format(editor.prodDate).replace('-', '/'));
			MiviViaJFrame.testDateField.setText(
					MiviViaJFrame.dateFormat.format(editor.testDate).replace('-', '/'));
			// Type and frequency range both come from the model code parsed from the cell's value.
			MiviViaJFrame.typeField.setText(
					UnitConverter.probeType(UnitConverter.probeModelCode(editor.value.toString())));
			MiviViaJFrame.frequencyField.setText(
					UnitConverter.frequencyRange(UnitConverter.probeModelCode(editor.value.toString())));

			// Titles use 1-based numbering, so row 0 shows "Snapshot 1".
			MiviViaJFrame.snapshotDialog.setTitle("Snapshot " + (editor.row + 1));
			MiviViaJFrame.snapshotDialog.pack();
			MiviViaJFrame.snapshotDialog.setLocationRelativeTo(editor.table);
			MiviViaJFrame.snapshotDialog.setVisible(true); }
		else if (editor.column == 11) {
			// prodDate is reused here to hold the GPS timestamp, adjusted by the gap in ms between
			// rtc_Counter and gpsDate.
			editor.prodDate = 
				UnitConverter.parseTimestamp(MiviViaJFrame.meter.oneshot[editor.row].gpsDATE, MiviViaJFrame.meter.oneshot[editor.row].gpsTIME, 
											 MiviViaJFrame.meter.oneshot[editor.row].rtc_Counter.getTime()
											 - MiviViaJFrame.meter.oneshot[editor.row].gpsDate.getTime());

			MiviViaJFrame.latField.setText(
					UnitConverter.formatGpsCoordinate(
							MiviViaJFrame.meter.oneshot[editor.row].gpsLAT));
			MiviViaJFrame.longField.setText(
					UnitConverter.formatGpsCoordinate(
							MiviViaJFrame.meter.oneshot[editor.row].gpsLONG));
			// The date and time fields both format this single timestamp and label it UTC.
			MiviViaJFrame.utcDateField.setText(
					MiviViaJFrame.dateFormat.format(editor.prodDate).replace('-', '/') + " UTC");
			MiviViaJFrame.utcTimeField.setText(
					MiviViaJFrame.timeFormat.format(editor.prodDate).replace('.', ':') + " UTC");
			
			MiviViaJFrame.probeDialog.setTitle("Snapshot " + (editor.row + 1) + " Probe");
			MiviViaJFrame.probeDialog.pack();
			MiviViaJFrame.probeDialog.setLocationRelativeTo(editor.table);
			MiviViaJFrame.probeDialog.setVisible(true); } }
    
    // Privates ----------------------------------------------------------------
    
    /** Touched cell editor */
	private ButtonCellEditor editor;
}
