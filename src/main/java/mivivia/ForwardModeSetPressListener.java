package mivivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press, not a click, to handleModeSetPress on the frame.
 */
final class ForwardModeSetPressListener extends MouseAdapter
{
    private MiviViaJFrame frame;

    ForwardModeSetPressListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    /**
     * A press fires before release and click, so the handler runs even if no click completes.
     */
    @Override
    public final void mousePressed(MouseEvent e)
    {
        frame.handleModeSetPress();
    }
}
