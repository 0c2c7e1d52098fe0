/*
 * Passes every action event to the frame's read-meter-image handler, ignoring the event; the frame
 * is set at construction.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardReadMeterListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardReadMeterListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.readMeterImageButton_actionPerformed();
	}	
}
