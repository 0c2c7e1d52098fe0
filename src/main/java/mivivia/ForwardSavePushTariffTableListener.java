/*
 * Each action event results in one no-argument call to the frame's
 * SavePushTariffTableButton_actionPerformed; the event's source and command string go unused.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSavePushTariffTableListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSavePushTariffTableListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SavePushTariffTableButton_actionPerformed();
	}	
}
