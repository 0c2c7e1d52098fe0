/*
 * Each action event calls SaveSMPConProtButton_actionPerformed on the frame given at construction;
 * nothing from the ActionEvent is forwarded.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPConProtListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPConProtListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPConProtButton_actionPerformed();
	}	
}
