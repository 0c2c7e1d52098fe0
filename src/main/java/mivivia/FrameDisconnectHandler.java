package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's disconnect dispatch.
 * 
 */
final class FrameDisconnectHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of disconnect events.
	 * 
	 */
	FrameDisconnectHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the disconnect event.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchDisconnectEvent(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
