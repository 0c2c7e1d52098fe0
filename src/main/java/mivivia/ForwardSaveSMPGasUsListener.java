/*
 * Relays each action event to SaveSMPGasUsButton_actionPerformed on the frame given at
 * construction, leaving the event's contents unused.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPGasUsListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPGasUsListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPGasUsButton_actionPerformed();
	}	
}
