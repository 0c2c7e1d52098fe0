package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's meter image read handler.
 */
final class ForwardAction2000Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction2000Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.readMeterImageButton_actionPerformed();
	}	
}
