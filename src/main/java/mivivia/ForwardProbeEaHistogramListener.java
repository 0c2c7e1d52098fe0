/*
 * Calls the frame's probeEaHistogramButton_actionPerformed once per action event; the event's
 * source, command string and modifiers are all dropped here.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardProbeEaHistogramListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardProbeEaHistogramListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.probeEaHistogramButton_actionPerformed();
	}	
}
