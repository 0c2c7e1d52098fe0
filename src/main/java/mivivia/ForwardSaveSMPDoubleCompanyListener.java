/*
 * Calls SaveSMPDoubleCompanyButton_actionPerformed on the stored frame whenever an action fires;
 * the ActionEvent and its modifiers are not forwarded.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPDoubleCompanyListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPDoubleCompanyListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPDoubleCompanyButton_actionPerformed();
	}	
}
