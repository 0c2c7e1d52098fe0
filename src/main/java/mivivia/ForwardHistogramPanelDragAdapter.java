/*
 * Forwards each mouse drag to the frame's histogramPanel_mouseDragged, dropping the MouseEvent, so
 * the frame gets no drag position from here.
 */
package mivivia;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class ForwardHistogramPanelDragAdapter extends MouseMotionAdapter {
    private MiviViaJFrame adaptee;

    ForwardHistogramPanelDragAdapter(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }
    public final void mouseDragged(MouseEvent e) {
        adaptee.histogramPanel_mouseDragged();
    }
}
