package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction900 on the frame.
 */
final class ForwardAction900Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction900Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction900();
    }
}
