/*
 * Each action event becomes one call to the frame's SaveSMPHeatButton_actionPerformed; source,
 * command string and modifiers are not passed.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPHeatListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPHeatListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPHeatButton_actionPerformed();
	}	
}
