package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's refresh request.
 * 
 */
final class FrameRefreshHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of refresh events.
	 * 
	 */
	FrameRefreshHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the refresh request.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchRefreshRequest(); }

    // Privates 

    /** Calling frame */
    private MiviViaJFrame frame;
}
