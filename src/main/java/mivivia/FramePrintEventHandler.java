package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's print dispatch.
 * 
 */
final class FramePrintEventHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler forwarding to the print event.
	 * 
	 */
	FramePrintEventHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the print event.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchPrintEvent(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
