/*
 * Hands presses to snapshotPanel_mousePressed and releases to snapshotPanel_mouseReleased on the
 * frame, event included; clicks, enters and exits keep MouseAdapter's empty defaults.
 */
package mivivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ForwardSnapshotPanelPressReleaseAdapter extends MouseAdapter {
    private MiviViaJFrame adaptee;
    ForwardSnapshotPanelPressReleaseAdapter(MiviViaJFrame adaptee) {
      this.adaptee = adaptee;
    }

    public final void mouseReleased(MouseEvent e) {
        adaptee.snapshotPanel_mouseReleased(e);
    }

    public final void mousePressed(MouseEvent e) {
        adaptee.snapshotPanel_mousePressed(e);
    }
}
