package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleMap on the frame.
 */
final class ForwardMapListener implements ActionListener
{
    private MiviViaJFrame frame;

    /**
     * No null check here, so a null frame is noticed only on the first action.
     */
    ForwardMapListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleMap();
    }
}
