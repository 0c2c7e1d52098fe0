/*
 * Relays each action event to probeAeHistogramButton_actionPerformed on the frame given at
 * construction; the event object is not passed along.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardProbeAeHistogramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardProbeAeHistogramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeAeHistogramButton_actionPerformed();
	}	
}
