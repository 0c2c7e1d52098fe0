package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's probe Ea histogram handler.
 */
final class ForwardAction2200Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction2200Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeEaHistogramButton_actionPerformed();
	}	
}
