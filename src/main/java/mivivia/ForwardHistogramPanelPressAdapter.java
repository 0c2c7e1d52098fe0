/*
 * Forwards each mouse press to histogramPanel_mousePressed on the frame without the event; other
 * mouse callbacks keep MouseAdapter's empty defaults.
 */
package mivivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ForwardHistogramPanelPressAdapter extends MouseAdapter {
    private MiviViaJFrame adaptee;
    ForwardHistogramPanelPressAdapter(MiviViaJFrame adaptee) {
      this.adaptee = adaptee;
    }

    public final void mousePressed(MouseEvent e) {
        adaptee.histogramPanel_mousePressed();
    }
}
