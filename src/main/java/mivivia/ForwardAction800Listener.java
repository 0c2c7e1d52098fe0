package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction800 on the frame.
 */
final class ForwardAction800Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction800Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction800();
    }
}
