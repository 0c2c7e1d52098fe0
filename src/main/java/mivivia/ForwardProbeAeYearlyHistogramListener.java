/*
 * Relays every action it receives to probeAeYearlyHistogramButton_actionPerformed on the frame
 * held since construction, without forwarding the ActionEvent itself.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardProbeAeYearlyHistogramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardProbeAeYearlyHistogramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeAeYearlyHistogramButton_actionPerformed();
	}	
}
