/*
 * Turns each action event into a call to the frame's histogramRefreshButton_actionPerformed; the
 * event, with its source and modifiers, is discarded.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardHistogramRefreshListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardHistogramRefreshListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.histogramRefreshButton_actionPerformed();
	}	
}
