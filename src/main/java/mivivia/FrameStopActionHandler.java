package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's stop dispatch.
 * 
 */
final class FrameStopActionHandler implements ActionListener {
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the stop action.
	 * 
	 */
	FrameStopActionHandler(MiviViaJFrame frame) { this.frame = frame; }
	
	// Implementation ------------------------------------------------------

    /**
     * Dispatch the stop action.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchStopAction(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
