package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's open dispatch.
 * 
 */
final class FrameOpenFileHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of open events.
	 * 
	 */
	FrameOpenFileHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the open event.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchOpenEvent(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
