package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's about dispatch.
 * 
 */
final class FrameAboutDispatchHandler implements ActionListener { 
	/** Calling frame */
	private MiviViaJFrame frame;
	
	/**
	 * Constructs a handler forwarding to the about event.
	 * 
	 */
	FrameAboutDispatchHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the about event.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchAbout(); }
}
