/*
 * Passes each mouse release, event included, to profileAePlot_mouseReleased on the frame; presses
 * and clicks keep MouseAdapter's empty handlers.
 */
package mivivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ForwardProfileAePlotReleaseAdapter extends MouseAdapter {
    private MiviViaJFrame adaptee;
    ForwardProfileAePlotReleaseAdapter(MiviViaJFrame adaptee) {
      this.adaptee = adaptee;
    }

    public final void mouseReleased(MouseEvent e) {
        adaptee.profileAePlot_mouseReleased(e);
    }
}
