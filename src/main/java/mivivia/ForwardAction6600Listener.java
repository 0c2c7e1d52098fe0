package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's trend load profile save handler.
 */
final class ForwardAction6600Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction6600Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveTrendLoadProfileButton_actionPerformed();
	}	
}
