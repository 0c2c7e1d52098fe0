package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleLiveZoomOut on the frame.
 */
final class ForwardLiveZoomOutListener implements ActionListener
{
    private MiviViaJFrame frame;

    ForwardLiveZoomOutListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Each action event calls handleLiveZoomOut once, and nothing here merges repeated clicks.
        frame.handleLiveZoomOut();
    }
}
