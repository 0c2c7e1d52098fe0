/*
 * Calls the frame's SaveSMPConVoltButton_actionPerformed once per action event, without arguments;
 * the listener keeps only the frame reference.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPConVoltListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPConVoltListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPConVoltButton_actionPerformed();
	}	
}
