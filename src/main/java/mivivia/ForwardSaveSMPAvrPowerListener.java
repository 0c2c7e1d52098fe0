/*
 * Forwards each action event to the frame's SaveSMPAvrPowerButton_actionPerformed as a no-argument
 * call, dropping the event and its modifiers.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPAvrPowerListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPAvrPowerListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPAvrPowerButton_actionPerformed();
	}	
}
