package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction1100 on the frame.
 */
final class ForwardAction1100Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction1100Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction1100();
    }
}
