/*
 * Forwards each action event to the frame's saveTrendGasProfileButton_actionPerformed without
 * arguments; the listener keeps only the frame reference.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveTrendGasProfileListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveTrendGasProfileListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.saveTrendGasProfileButton_actionPerformed();
	}	
}
