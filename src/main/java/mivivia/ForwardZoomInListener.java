package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleZoomIn on the frame.
 */
final class ForwardZoomInListener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardZoomInListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Each action event calls handleZoomIn once, and repeated clicks are not merged.
        frame.handleZoomIn();
    }
}
