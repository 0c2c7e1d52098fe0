package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's help about dispatch.
 * 
 */
final class FrameHelpAboutHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the help about action.
	 * 
	 */
	FrameHelpAboutHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the help about action.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchHelpAbout(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
