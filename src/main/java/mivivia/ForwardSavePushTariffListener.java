/*
 * Relays every action event to SavePushTariffButton_actionPerformed on the frame stored at
 * construction, discarding the ActionEvent before the call.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSavePushTariffListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSavePushTariffListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SavePushTariffButton_actionPerformed();
	}	
}
