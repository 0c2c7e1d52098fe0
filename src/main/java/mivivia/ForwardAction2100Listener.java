package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's probe Ae histogram handler.
 */
final class ForwardAction2100Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction2100Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeAeHistogramButton_actionPerformed();
	}	
}
