/*
 * Relays every action event to SaveSMPEnergyButton_actionPerformed on the frame held since
 * construction, dropping the event object itself.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPEnergyListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPEnergyListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPEnergyButton_actionPerformed();
	}	
}
