/*
 * Relays every action event to SaveSMPLoadDmndButton_actionPerformed on the frame held since
 * construction, discarding the event object.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPLoadDmndListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPLoadDmndListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPLoadDmndButton_actionPerformed();
	}	
}
