package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleAction000 on the frame.
 */
final class ForwardAction000Listener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardAction000Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleAction000();
    }
}
