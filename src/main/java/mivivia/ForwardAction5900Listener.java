package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to the frame's push tariff save handler.
 */
final class ForwardAction5900Listener implements ActionListener {
    private MiviViaJFrame adaptee;
    ForwardAction5900Listener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }

	public final void actionPerformed(ActionEvent e) {
		adaptee.SavePushTariffButton_actionPerformed();
	}	
}
