package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction1700 on the frame.
 */
final class ForwardAction1700Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction1700Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction1700();
    }
}
