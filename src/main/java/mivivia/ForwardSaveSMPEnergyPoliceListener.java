/*
 * Each action event triggers the frame's SaveSMPEnergyPoliceButton_actionPerformed as a
 * no-argument call; the event's source, command and modifiers are ignored.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPEnergyPoliceListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPEnergyPoliceListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPEnergyPoliceButton_actionPerformed();
	}	
}
