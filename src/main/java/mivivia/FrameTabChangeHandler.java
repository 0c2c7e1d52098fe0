package mivivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An event handler forwarding tab selection changes to the frame.
 * 
 */
final class FrameTabChangeHandler implements ChangeListener {
	
	// Constructors --------------------------------------------------------

	/**
	 * Constructs an handler of the tab-selection changes.
	 * 
	 */
	FrameTabChangeHandler(MiviViaJFrame frame) { this.frame = frame; }

	// Implementation ------------------------------------------------------

    /**
     * Dispatch the tab change event.
     *
     * @param event change to handle
     */
    public final void stateChanged(ChangeEvent event) { frame.dispatchTabChange(); }

    /** Calling frame */
    private MiviViaJFrame frame;
}
