package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's start dispatch.
 * 
 */
final class FrameStartActionHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the start action.
	 * 
	 */
	FrameStartActionHandler(MiviViaJFrame frame) { this.frame = frame; }
	
	// Implementation ------------------------------------------------------

    /**
     * Dispatch the start action.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchStartAction(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
