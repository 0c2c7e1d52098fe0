/*
 * Turns every action event into a call to SaveSMPColdWaterButton_actionPerformed on the stored
 * frame; the event object itself is discarded.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveSMPColdWaterListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSaveSMPColdWaterListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SaveSMPColdWaterButton_actionPerformed();
	}	
}
