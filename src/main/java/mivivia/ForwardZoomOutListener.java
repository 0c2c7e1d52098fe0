package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleZoomOut on the frame.
 */
final class ForwardZoomOutListener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardZoomOutListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Each action event calls handleZoomOut once, and repeated clicks are not merged.
        frame.handleZoomOut();
    }
}
