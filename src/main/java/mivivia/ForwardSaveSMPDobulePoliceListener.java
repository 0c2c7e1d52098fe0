/*
 * Every action it receives becomes a no-argument call to the frame's
 * SaveSMPDobulePoliceButton_actionPerformed, discarding the event's source and command.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPDobulePoliceListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPDobulePoliceListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPDobulePoliceButton_actionPerformed();
	}	
}
