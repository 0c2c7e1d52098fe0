/*
 * Forwards each action event to probeEaSMPHistogramButton_actionPerformed on the stored frame,
 * passing no arguments, so any context must come from the frame.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardProbeEaSMPHistogramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardProbeEaSMPHistogramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeEaSMPHistogramButton_actionPerformed();
	}	
}
