package mivivia;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * A button cell editor for the snapshot table; pressing the button shows
 * details for the snapshot in the edited row.
 * 
 */
@SuppressWarnings("serial")
public final class ButtonCellEditor extends DefaultCellEditor {
	/** Button shown in the edited cell */
    private JButton button;
    /** Row of the last pressed snapshot button */
    public static int selectedRow;
    /** Current row index */
    int row;
    /** Current column index */
    int column;
    /** Current cell value */
    Object value;
    /** Probe production date of the snapshot, or the GPS timestamp */
    Date prodDate;
    /** Probe test date of the snapshot */
    Date testDate;
    /** Table being edited */
    JTable table;
    
    /**
     * Cell editor for presenting a popup snapshot dialog that contains details 
     * on the snapshot data.
     * 
     * @param ckb for cell values
     */    
    public ButtonCellEditor(JCheckBox ckb) {
        // The check box passed in only serves the DefaultCellEditor constructor; the button
        // returned below is what the table shows.
        super(ckb);
        // Created once and reused for every press; the listener overwrites their time in place for
        // the snapshot column.
        prodDate = new Date();
        testDate = new Date();
        // create button listener handling the snapshot button
        button = new JButton();
        // Without opacity the background colours set in getTableCellEditorComponent may not be
        // painted.
        button.setOpaque(true);
        // The listener holds this editor and reads row, column, value and table from it, so those
        // fields must be set before any press.
        button.addActionListener( new SnapshotButtonListener(this) ); }
    
    /** Get the snapshot table cell editor component
     * @param table for cell editing
     * @param value for cell editing
     * @param sel whether the cell is selected
     * @param row of the edited cell
     * @param column of the edited cell
     * @return cell editor component
     */    
    public Component getTableCellEditorComponent(
    		JTable table,
    		Object value,
    		boolean sel, 
    		int row,
    		int column ) {
    	// Saved here because the button listener has no other way to learn which cell was pressed.
    	this.row = row;
    	this.column = column;
    	this.value = value;
    	this.table = table;
     
    	if (sel) {
    		button.setForeground(table.getSelectionForeground());
    		button.setBackground(table.getSelectionBackground()); 
    	} else {
    		// Unselected cells get a light grey button rather than the table colours.
    		button.setForeground(Color.LIGHT_GRAY);
    		button.setBackground(Color.LIGHT_GRAY); } 
    	// The same button instance serves every row.
    	return button; }

    /**
     * Get editing cell value
     * @return always null
     */
    public Object getCellEditorValue() { return null; }
    
    /**
     * Stop editing cell value
     * @return whether editing stopped
     */
    public boolean stopCellEditing() { return super.stopCellEditing(); }
    
    /**
     * Notify listeners that editing stopped
     */
    protected void fireEditingStopped() { super.fireEditingStopped(); } 
}
