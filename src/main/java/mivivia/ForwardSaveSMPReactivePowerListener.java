/*
 * Forwards every action it receives to the frame's SaveSMPReactivePowerButton_actionPerformed,
 * dropping the event, so the handler cannot see its source.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPReactivePowerListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPReactivePowerListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPReactivePowerButton_actionPerformed();
	}	
}
