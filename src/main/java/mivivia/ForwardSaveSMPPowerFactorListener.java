/*
 * Each action event calls SaveSMPPowerFactorButton_actionPerformed on the frame given at
 * construction, with no arguments taken from the ActionEvent.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPPowerFactorListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPPowerFactorListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPPowerFactorButton_actionPerformed();
	}	
}
