/*
 * Forwards each action event to the frame's saveSMPLoadDiagramButton_actionPerformed as a
 * no-argument call, so any context must come from the frame.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPLoadDiagramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPLoadDiagramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.saveSMPLoadDiagramButton_actionPerformed();
	}	
}
