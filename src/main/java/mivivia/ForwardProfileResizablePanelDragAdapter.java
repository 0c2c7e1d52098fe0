package mivivia;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion adapter which forwards drags to the main frame.
 */
final class ForwardProfileResizablePanelDragAdapter extends MouseMotionAdapter {
    private MiviViaJFrame adaptee;

    /**
     * Only drags are forwarded; the event itself is dropped before reaching the frame.
     */
    ForwardProfileResizablePanelDragAdapter(MiviViaJFrame adaptee) {
        this.adaptee = adaptee;
    }
    
    /**
     * mouseMoved keeps MouseMotionAdapter's empty body, so moving the pointer with no button held
     * never calls the frame.
     */
    public final void mouseDragged(MouseEvent e) {
    	adaptee.profileResizablePanel_mouseDragged();
    }
}
