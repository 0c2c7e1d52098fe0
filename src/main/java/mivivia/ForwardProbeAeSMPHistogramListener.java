/*
 * Each action event becomes a no-argument call to the frame's
 * probeAeSMPHistogramButton_actionPerformed, so the handler cannot see which component fired it.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardProbeAeSMPHistogramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardProbeAeSMPHistogramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeAeSMPHistogramButton_actionPerformed();
	}	
}
