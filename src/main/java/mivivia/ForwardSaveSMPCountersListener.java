/*
 * Each action event becomes a no-argument call to the frame's
 * SaveSMPCountersButton_actionPerformed; source and modifiers are not passed on.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPCountersListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPCountersListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPCountersButton_actionPerformed();
	}	
}
