/*
 * Forwards every action it receives to the frame's SaveSMPConResistButton_actionPerformed,
 * dropping the event's source, command and modifiers.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPConResistListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPConResistListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPConResistButton_actionPerformed();
	}	
}
