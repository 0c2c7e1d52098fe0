package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding menu item selections to the frame.
 *
 * @see MiviViaJFrame
 */
final class FrameMenuItemHandler implements ActionListener {

	// Constructors --------------------------------------------------------

	/**
	 * Constructs an event handler of menu item selections.
	 * 
	 */
	FrameMenuItemHandler(MiviViaJFrame frame) { this.frame = frame; }
	
	// Implementation ------------------------------------------------------
	
    /**
     * Dispatch menu item events.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchMenuItemEvent(); }

    // Privates
    
    /** Calling frame */
    private MiviViaJFrame frame;
}
