package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's clear dispatch.
 * 
 */
final class FrameClearActionHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the clear action.
	 * 
	 */
	FrameClearActionHandler(MiviViaJFrame frame) { this.frame = frame; }

    // Implementation ------------------------------------------------------

    /**
     * Dispatch the clear action.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchClearAction(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
