package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's SMP heat save handler, ignoring the event.
 */
final class ForwardAction4400Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction4400Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPHeatButton_actionPerformed();
	}	
}
