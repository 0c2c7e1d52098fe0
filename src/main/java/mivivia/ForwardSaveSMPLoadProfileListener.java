/*
 * Turns each action event into a call to the frame's saveSMPLoadProfileButton_actionPerformed; the
 * event's source component and modifiers go unused here.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPLoadProfileListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPLoadProfileListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.saveSMPLoadProfileButton_actionPerformed();
	}	
}
