package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to handleUnitsOk on the frame.
 */
final class ForwardUnitsOkListener implements ActionListener
{
    private MiviViaJFrame frame;

    /**
     * No null check here, so a null frame fails only on the first action.
     */
    ForwardUnitsOkListener(MiviViaJFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        frame.handleUnitsOk();
    }
}
