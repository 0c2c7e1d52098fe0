/*
 * Draws every table cell it is asked for with this one button, setting its text, enabled state and
 * colors on each call before returning it. The button is enabled only when the table reports the
 * cell editable. Selected cells take the table's selection colors; others take the look-and-feel
 * button background.
 */
package mivivia;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public final class ButtonCellRenderer extends JButton implements TableCellRenderer {
    public ButtonCellRenderer() {
	setOpaque(true);
	setFont(new Font("Tahoma", Font.PLAIN, 12));
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	setMargin(new Insets(0, 0, 0, 0));
	if (!table.isCellEditable(row, column)) {
	    setEnabled(false);
	} else {
	    setEnabled(true);
	}
	if (isSelected) {
	    setForeground(table.getSelectionForeground());
	    setBackground(table.getSelectionBackground());
	} else {
	    setForeground(table.getForeground());
	    setBackground(UIManager.getColor("Button.background"));
	}
	// value must not be null, since toString is called on it directly.
	setText(value.toString());
	return this;
    }
}
