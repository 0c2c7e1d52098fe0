/*
 * Forwards every action to the frame's SaveSMPGasSmButton_actionPerformed with no arguments; only
 * the frame reference is kept here.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPGasSmListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPGasSmListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPGasSmButton_actionPerformed();
	}	
}
