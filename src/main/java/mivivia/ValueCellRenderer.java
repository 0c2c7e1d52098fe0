/*
 * Renders a numeric cell right-aligned in one of two ways fixed at construction: converted per row
 * with the probe and unit of the matching MiviViaJFrame.meter.oneshot entry, or formatted by range
 * for the probe picked in MiviViaJFrame.probeSpinner.
 */
package mivivia;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class ValueCellRenderer extends JLabel implements TableCellRenderer
{
    private boolean unitMode;

    public ValueCellRenderer(boolean unitMode)
    {
        setHorizontalAlignment(SwingConstants.RIGHT);
        setOpaque(true);
        setFont(new Font("Tahoma", Font.PLAIN, 12));
        this.unitMode = unitMode;
    }

    // In unit mode the value is either a Float or a Double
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

        if(unitMode)
        {
            // The row index picks the oneshot entry whose probe and unit drive the conversion, the
            // formatting and the unit label; a Double is narrowed to float first.
            setText(UnitConverter.formatDoubleByDigits(UnitConverter.convertValueToUnit(value.getClass() == Double.class ? (float)((Double)value).doubleValue() : ((Float)value).floatValue(), MiviViaJFrame.meter.oneshot[row].pNProbe, MiviViaJFrame.meter.oneshot[row].currentUnit), MiviViaJFrame.meter.oneshot[row].currentUnit) + " " + UnitConverter.unitLabelByCode(MiviViaJFrame.meter.oneshot[row].currentUnit) + " ");
        }
        else
        {
            // Outside unit mode the value must be a Float; the spinner holds a 1-based probe
            // number, so 1 selects pNProbe[0].
            setText(UnitConverter.formatValueByRange(((Float)value).floatValue(), MiviViaJFrame.meter.pNProbe[((Integer)MiviViaJFrame.probeSpinner.getValue()).intValue() - 1]) + " ");
        }

        return this;
    }
}
