package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleLivePlotOption on the frame.
 */
final class ForwardLivePlotOptionListener implements ActionListener
{
    private MiviViaJFrame frame;

    /**
     * Stored without a null check, so a null frame fails only when an action arrives.
     */
    ForwardLivePlotOptionListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleLivePlotOption();
    }
}
