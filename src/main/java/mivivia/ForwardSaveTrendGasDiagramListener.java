/*
 * Calls saveTrendGasDiagramButton_actionPerformed on the frame held since construction whenever an
 * action fires, passing nothing from the ActionEvent.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveTrendGasDiagramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveTrendGasDiagramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.saveTrendGasDiagramButton_actionPerformed();
	}	
}
