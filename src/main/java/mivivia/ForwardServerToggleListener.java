package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleServerToggle on the frame.
 */
final class ForwardServerToggleListener implements ActionListener
{
    private MiviViaJFrame frame;

    /**
     * No null check here, so a null frame shows up only when the first action arrives.
     */
    ForwardServerToggleListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleServerToggle();
    }
}
