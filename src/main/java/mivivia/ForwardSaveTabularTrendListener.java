/*
 * Passes every action event to the frame's save-tabular-trend handler, ignoring the event; the
 * frame is set at construction.
 */
package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardSaveTabularTrendListener implements ActionListener {
    private MiviViaJFrame adaptee;

    ForwardSaveTabularTrendListener(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }
    
    public final void actionPerformed(ActionEvent e) {
        adaptee.saveTabularTrendButton_actionPerformed();
    }
}
