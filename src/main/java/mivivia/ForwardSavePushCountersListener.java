/*
 * Forwards each action event to the frame's savePushCountersButton_actionPerformed without the
 * event, so the frame gets no source or modifiers.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSavePushCountersListener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardSavePushCountersListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.savePushCountersButton_actionPerformed();
	}	
}
