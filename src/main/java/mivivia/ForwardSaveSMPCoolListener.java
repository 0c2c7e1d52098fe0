/*
 * Relays each action event to SaveSMPCoolButton_actionPerformed on the stored frame and discards
 * the event before making the call.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPCoolListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPCoolListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPCoolButton_actionPerformed();
	}	
}
