/*
 * Renders one-shot table cells as right-aligned text in the table's normal or selection colours. A
 * negative value reads n/a. Any other value is converted to the unit stored for its row, formatted
 * for that unit, and followed by the unit label and that row's averaging time. A single label is
 * set up again and returned for every cell.
 */
package mivivia;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class OneshotValueRenderer extends JLabel implements TableCellRenderer {
	/**
	 * Never changed, so only the oneshot branch runs.
	 */
	private boolean oneshotMode=true;
	
    public OneshotValueRenderer(){
        setHorizontalAlignment(SwingConstants.RIGHT);
        // JLabel is not opaque by default, so without this the background colours set below would
        // not be painted.
        setOpaque(true);
        setFont(new Font("Tahoma", Font.PLAIN, 12));
    }

    /**
     * The table row indexes meter.oneshot directly, so the table must not have more rows than that
     * array has entries.
     */
    public final Component getTableCellRendererComponent(
        JTable table, Object obj,
        boolean isSelected, boolean hasFocus,
        int row, int column
    ) {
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
        // cell values may arrive as Float or Double
        final float v=((Number)obj).floatValue(); 
        // Negative readings are shown as n/a before any unit lookup takes place.
        if(v<0)
        	setText("n/a ");
        else
        	if(!oneshotMode)
        		setText(
        				UnitConverter.formatValueByRange(
        						v, MiviViaJFrame.meter.pNProbe[
        							((Integer)MiviViaJFrame.probeSpinner.getValue())-1]
        						)
        				+ " @Tavg="
        				+ MiviViaJFrame.meter.tAvg[
        					((Integer)MiviViaJFrame.probeSpinner.getValue())-1]
        				+"s "
        		);
        else
    		setText(UnitConverter.formatDoubleByDigits(
    				UnitConverter.convertValueToUnit(
    						((obj.getClass()==Double.class)?(float)(double)(Double)obj:(float)(Float)obj), 
    						MiviViaJFrame.meter.oneshot[row].pNProbe, 
    						MiviViaJFrame.meter.oneshot[row].currentUnit
    				),
    				MiviViaJFrame.meter.oneshot[row].currentUnit
    		        				
    			)
    			+" "
    			+ UnitConverter.unitLabelByCode(
    					MiviViaJFrame.meter.oneshot[row].currentUnit
    			)
    			+ " @Tavg="+MiviViaJFrame.meter.oneshot[row].tavg+"s "
    		);
        
        // The same label instance serves every cell, so colours and text must be set again on each
        // call, as done above.
        return this;
    }
}
