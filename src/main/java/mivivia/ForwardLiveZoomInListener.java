package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleLiveZoomIn on the frame.
 */
final class ForwardLiveZoomInListener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardLiveZoomInListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Each action event calls handleLiveZoomIn once, and nothing here merges repeated clicks.
        frame.handleLiveZoomIn();
    }
}
