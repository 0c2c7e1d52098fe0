/*
 * Forwards every action event to SaveSMPDemandButton_actionPerformed on the frame held since
 * construction, leaving the ActionEvent unused.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPDemandListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPDemandListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPDemandButton_actionPerformed();
	}	
}
