package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's SMP power factor save handler.
 */
final class ForwardAction3900Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction3900Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPPowerFactorButton_actionPerformed();
	}	
}
