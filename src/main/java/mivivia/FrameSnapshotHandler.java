package mivivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An event handler forwarding actions to the frame's snapshot dispatch.
 * 
 */
final class FrameSnapshotHandler implements ActionListener { 
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs a handler of snapshot events.
	 * 
	 */
	FrameSnapshotHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the snapshot event.
     *
     * @param event event to handle
     */
    public final void actionPerformed(ActionEvent event) { frame.dispatchSnapshotEvent(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
