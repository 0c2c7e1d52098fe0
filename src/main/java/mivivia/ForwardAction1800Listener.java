package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction1800 on the frame.
 */
final class ForwardAction1800Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction1800Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction1800();
    }
}
