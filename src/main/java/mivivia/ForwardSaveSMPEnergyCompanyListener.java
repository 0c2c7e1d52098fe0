/*
 * Forwards each action event to the frame's SaveSMPEnergyCompanyButton_actionPerformed without
 * arguments, so the handler cannot tell which component fired.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPEnergyCompanyListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPEnergyCompanyListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPEnergyCompanyButton_actionPerformed();
	}	
}
