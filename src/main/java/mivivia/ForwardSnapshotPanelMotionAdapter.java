/*
 * Sends both kinds of mouse motion to the frame with the MouseEvent attached: drags go to
 * snapshotPanel_mouseDragged and plain moves to snapshotPanel_mouseMoved.
 */
package mivivia;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class ForwardSnapshotPanelMotionAdapter extends MouseMotionAdapter {
    private MiviViaJFrame adaptee;
    ForwardSnapshotPanelMotionAdapter(MiviViaJFrame adaptee) {
      this.adaptee = adaptee;
    }

    public final void mouseDragged(MouseEvent e) {
        adaptee.snapshotPanel_mouseDragged(e);
    }

    public final void mouseMoved(MouseEvent e) {
        adaptee.snapshotPanel_mouseMoved(e);
    }
}
