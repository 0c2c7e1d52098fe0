/*
 * Calls SaveSMPAllCompanyButton_actionPerformed on the frame held since construction whenever an
 * action fires, passing nothing from the ActionEvent along.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPAllCompanyListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPAllCompanyListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPAllCompanyButton_actionPerformed();
	}	
}
