/*
 * Relays every action event to SaveTrendLoadDiagramButton_actionPerformed on the frame given at
 * construction, dropping the event object and its source.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveTrendLoadDiagramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveTrendLoadDiagramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveTrendLoadDiagramButton_actionPerformed();
	}	
}
