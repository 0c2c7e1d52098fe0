package mivivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * An event handler to handle a window being closed.
 *
 * 
 */
final class FrameWindowClosingHandler extends WindowAdapter {
    
	// Constructors --------------------------------------------------------

	/**
	 * Constructs window closing handler.
	 * 
	 */
	FrameWindowClosingHandler(MiviViaJFrame frame) { this.frame = frame; }
	
	// Implementation ------------------------------------------------------

    /**
     * Delegate closing the window to the frame.
     *
     * @param windowEvent window event to close
     */
    public final void windowClosing(WindowEvent windowEvent) { frame.closeWindow(); }

    // Privates    
    
    /** Calling frame */
    private MiviViaJFrame frame;
}
