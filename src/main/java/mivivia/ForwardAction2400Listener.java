package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's probe Ea SMP histogram handler.
 */
final class ForwardAction2400Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction2400Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeEaSMPHistogramButton_actionPerformed();
	}	
}
