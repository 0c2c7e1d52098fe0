/*
 * Renders probe readings as right-aligned text. Negative values show n/a, and others are formatted
 * by the range of the probe chosen in the frame's spinner.
 */
package mivivia;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class ProbeValueRenderer extends JLabel implements TableCellRenderer
{
	public ProbeValueRenderer(){		
		setHorizontalAlignment(SwingConstants.RIGHT);
		setOpaque(true);
		setFont(new Font("Tahoma", Font.PLAIN, 12));
	}
		
    public final Component getTableCellRendererComponent(
        JTable table, Object obj,
        boolean isSelected, boolean hasFocus,
        int row, int column
    )
    {
        if( isSelected )
        {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
        else
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // The cell value must be a Float; a Double here would throw ClassCastException.
        final Float v=(Float)obj; 
        if(v<0)
        	setText("n/a ");
        else        	
        	setText(UnitConverter.formatValueByRange(
        			v, MiviViaJFrame.meter.pNProbe[
        			   ((Integer)MiviViaJFrame.probeSpinner.getValue())-1])
        	);
        
        return this;
    }
}
