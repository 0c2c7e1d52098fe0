package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's static export request.
 * 
 */
final class FrameExportHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of export events.
	 * 
	 */
	FrameExportHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the export request.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchExportRequest(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
