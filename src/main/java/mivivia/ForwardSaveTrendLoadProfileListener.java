/*
 * Turns each action event into a no-argument call to the frame's
 * SaveTrendLoadProfileButton_actionPerformed, so the handler never sees the event.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveTrendLoadProfileListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveTrendLoadProfileListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveTrendLoadProfileButton_actionPerformed();
	}	
}
