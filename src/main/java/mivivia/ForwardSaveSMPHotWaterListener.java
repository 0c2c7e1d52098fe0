/*
 * Calls SaveSMPHotWaterButton_actionPerformed on the stored frame once per action event, dropping
 * the ActionEvent before the call.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPHotWaterListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPHotWaterListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPHotWaterButton_actionPerformed();
	}	
}
