/*
 * Renders a reading with its time stamp for one table row, using the row index to find the
 * matching entry in MiviViaJFrame.meter.oneshot for probe, unit and date. UnitConverter converts
 * and formats the value, and the frame's shared time and date formats format the stamp.
 */
package mivivia;

import java.awt.Component;
import java.awt.Font;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class TimestampCellRenderer extends JLabel implements TableCellRenderer
{
    /**
     * Reused for every cell, so each call overwrites it.
     */
    private Date timestamp;

    public TimestampCellRenderer()
    {
        timestamp = new Date();
        setHorizontalAlignment(SwingConstants.RIGHT);
        setOpaque(true);
        setFont(new Font("Tahoma", Font.PLAIN, 12));
    }

    // The value is either a Float or a Double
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

        // Subtracts the default time zone's offset at that instant from dateMax; an offset of
        // +3600000 ms moves the shown time one hour earlier.
        timestamp.setTime(MiviViaJFrame.meter.oneshot[row].dateMax.getTime() - TimeZone.getDefault().getOffset(MiviViaJFrame.meter.oneshot[row].dateMax.getTime()));

        // The text reads value, unit label, "@", the time with dots turned into colons, then the
        // date with dashes turned into slashes, and a trailing space; a Double is narrowed to
        // float before conversion.
        setText(UnitConverter.formatDoubleByDigits(UnitConverter.convertValueToUnit(value.getClass() == Double.class ? (float)((Double)value).doubleValue() : ((Float)value).floatValue(), MiviViaJFrame.meter.oneshot[row].pNProbe, MiviViaJFrame.meter.oneshot[row].currentUnit), MiviViaJFrame.meter.oneshot[row].currentUnit) + " " + UnitConverter.unitLabelByCode(MiviViaJFrame.meter.oneshot[row].currentUnit) + " @" + MiviViaJFrame.timeFormat.format(timestamp).replace('.', ':') + ", " + MiviViaJFrame.dateFormat.format(timestamp).replace('-', '/') + " ");
        return this;
    }
}
