package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's open dispatch.
 * 
 */
final class FrameOpenEventHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the open event.
	 * 
	 */
	FrameOpenEventHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    public final void actionPerformed(ActionEvent event) { frame.dispatchOpenEvent(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
