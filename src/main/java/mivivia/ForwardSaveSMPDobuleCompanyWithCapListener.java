/*
 * Relays each action event to SaveSMPDobuleCompanyWithCapButton_actionPerformed on the frame given
 * at construction, passing nothing from the event along.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPDobuleCompanyWithCapListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPDobuleCompanyWithCapListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPDobuleCompanyWithCapButton_actionPerformed();
	}	
}
