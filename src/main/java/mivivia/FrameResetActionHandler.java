package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's reset dispatch.
 * 
 */
final class FrameResetActionHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the reset action.
	 * 
	 */
	FrameResetActionHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the reset action.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchResetAction(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
