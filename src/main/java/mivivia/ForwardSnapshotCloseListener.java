package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleSnapshotClose on the frame.
 */
final class ForwardSnapshotCloseListener implements ActionListener
{
    private MiviViaJFrame frame;

    /**
     * Stored without a null check, so a null frame fails only when an action arrives.
     */
    ForwardSnapshotCloseListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleSnapshotClose();
    }
}
