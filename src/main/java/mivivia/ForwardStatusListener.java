package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleStatus on the frame.
 */
final class ForwardStatusListener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardStatusListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Any exception thrown by handleStatus propagates back to the event source.
        frame.handleStatus();
    }
}
