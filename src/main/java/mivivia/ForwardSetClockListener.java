package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleSetClock on the frame.
 */
final class ForwardSetClockListener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardSetClockListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Each action event calls handleSetClock once, and nothing here merges repeated clicks.
        frame.handleSetClock();
    }
}
