package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's clear dispatch.
 * 
 */
final class FrameClearHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of clear events.
	 * 
	 */
	FrameClearHandler(MiviViaJFrame frame) { this.frame = frame; }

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
