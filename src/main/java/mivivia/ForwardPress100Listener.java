package mivivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press, not a click, to handlePress100 on the frame.
 */
final class ForwardPress100Listener extends MouseAdapter
{
    private MiviViaJFrame frame;

    ForwardPress100Listener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void mousePressed(MouseEvent e)
    {
        frame.handlePress100();
    }
}
