package mivivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse releases, with the event, to the frame's Ae profile plot handler.
 */
final class ForwardMouse2700Adapter extends MouseAdapter {
    private MiviViaJFrame adaptee;
    ForwardMouse2700Adapter(MiviViaJFrame adaptee) {
      this.adaptee = adaptee;
    }

    public final void mouseReleased(MouseEvent e) {
        adaptee.profileAePlot_mouseReleased(e);
    }
}
