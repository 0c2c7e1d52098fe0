/*
 * Each action event triggers the frame's probeEaYearlyHistogramButton_actionPerformed with no
 * arguments; the listener holds only the frame reference set at construction.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardProbeEaYearlyHistogramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardProbeEaYearlyHistogramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeEaYearlyHistogramButton_actionPerformed();
	}	
}
