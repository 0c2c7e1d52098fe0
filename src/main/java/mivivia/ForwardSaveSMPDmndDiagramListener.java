/*
 * Turns each action event into one call to the frame's saveSMPDmndDiagramButton_actionPerformed;
 * the event, including its source component, is dropped here.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPDmndDiagramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPDmndDiagramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.saveSMPDmndDiagramButton_actionPerformed();
	}	
}
