/*
 * Renders each table cell as a right-aligned label showing the value's text plus one trailing
 * space, in the table's selection or normal colours; one label is reused for every cell.
 */
package mivivia;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class TextCellRenderer extends JLabel implements TableCellRenderer
{
    public TextCellRenderer()
    {
        setHorizontalAlignment(SwingConstants.RIGHT);
        // Opaque so the chosen background colour is actually painted.
        setOpaque(true);
        setFont(new Font("Tahoma", Font.PLAIN, 12));
    }

    @Override
    public final Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        if(isSelected)
        {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
        else
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // value must be non-null; the trailing space keeps the text off the right edge.
        setText(value.toString() + " ");
        return this;
    }
}
