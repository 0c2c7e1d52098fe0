package mivivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * An event handler to handle the frame window being closed.
 *
 * 
 */
final class FrameWindowCloseHandler extends WindowAdapter {
    
	// Constructors --------------------------------------------------------

	/**
	 * Constructs window close handler.
	 * 
	 */
	FrameWindowCloseHandler(MiviViaJFrame frame) { this.frame = frame; }
	
	// Implementation ------------------------------------------------------

    /**
     * Dispatch closing the window to the frame.
     *
     * @param windowEvent window event to close
     */
    public final void windowClosing(WindowEvent windowEvent) { frame.dispatchWindowCloseEvent(); }

    // Privates
    
    /** Calling frame */
    private MiviViaJFrame frame;
}
