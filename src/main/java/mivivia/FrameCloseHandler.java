package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's window closing.
 * 
 */
final class FrameCloseHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of close events.
	 * 
	 */
	FrameCloseHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Close the window.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.closeWindow(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
