/*
 * Each action event becomes one call to the frame's saveTrendDmndDiagramButton_actionPerformed;
 * the event's source, command and modifiers are not forwarded.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveTrendDmndDiagramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveTrendDmndDiagramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.saveTrendDmndDiagramButton_actionPerformed();
	}	
}
