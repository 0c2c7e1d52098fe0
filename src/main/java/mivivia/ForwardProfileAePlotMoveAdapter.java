/*
 * Passes each mouse-move event, unchanged, to the frame's profileAePlot_mouseMoved; drags fall to
 * MouseMotionAdapter's empty mouseDragged and are ignored.
 */
package mivivia;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class ForwardProfileAePlotMoveAdapter extends MouseMotionAdapter {
    private MiviViaJFrame adaptee;
    ForwardProfileAePlotMoveAdapter(MiviViaJFrame adaptee) {
      this.adaptee = adaptee;
    }

    public final void mouseMoved(MouseEvent e) {
      adaptee.profileAePlot_mouseMoved(e);
    }
}
