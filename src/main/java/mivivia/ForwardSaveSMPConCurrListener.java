/*
 * Relays each action event to the frame's SaveSMPConCurrButton_actionPerformed, passing no
 * arguments, so the handler never sees the source.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPConCurrListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPConCurrListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPConCurrButton_actionPerformed();
	}	
}
