package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction1600 on the frame.
 */
final class ForwardAction1600Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction1600Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction1600();
    }
}
