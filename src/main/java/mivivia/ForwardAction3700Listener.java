package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's SMP tariff save handler, ignoring the event.
 */
final class ForwardAction3700Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction3700Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPTariffButton_actionPerformed();
	}	
}
