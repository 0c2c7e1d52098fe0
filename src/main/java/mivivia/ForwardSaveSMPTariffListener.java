/*
 * Relays each action event to SaveSMPTariffButton_actionPerformed on the stored frame as a
 * no-argument call, discarding the event.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPTariffListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPTariffListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPTariffButton_actionPerformed();
	}	
}
