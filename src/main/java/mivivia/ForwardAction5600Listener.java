package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's SMP EnergyCompany save handler.
 */
final class ForwardAction5600Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction5600Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPEnergyCompanyButton_actionPerformed();
	}	
}
