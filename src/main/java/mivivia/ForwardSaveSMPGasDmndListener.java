/*
 * Turns each action event into a call to SaveSMPGasDmndButton_actionPerformed on the stored frame,
 * discarding the ActionEvent first.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPGasDmndListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPGasDmndListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPGasDmndButton_actionPerformed();
	}	
}
