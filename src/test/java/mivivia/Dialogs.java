package mivivia;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support: answers the modal dialogs the program opens, also from its worker threads, as a
 * user would. A message box is closed and its text kept; a file chooser gets the file set in
 * chooseFile. It also holds the one main window the tests share, as the program makes it.
 */
final class Dialogs {

	/** Texts of the message boxes closed so far. */
	static final List<String> messages = new ArrayList<String>();
	/** The file the next file chooser answers with. */
	static volatile File chooseFile;

	private static MiviViaJFrame frame;

	/** The main window, made and shown once as FrameStartupRunner does, without the startup check. */
	static synchronized MiviViaJFrame frame() throws Exception {
		if (frame == null) {
			// The listener is added before the frame is made, so dialogs opened while it is built
			// are answered too.
			Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
				// Only dialogs are answered; the main window's own open event passes by.
				if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
					answer((JDialog) event.getSource());
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
			SwingUtilities.invokeAndWait(() -> {
				MiviViaJFrame.instance = new MiviViaJFrame();
				MiviViaJFrame.instance.setVisible(true);
			});
			frame = MiviViaJFrame.instance;
		}
		return frame;
	}

	private static void answer(JDialog dialog) {
		// A dialog with neither a message pane nor a file chooser is left open.
		JOptionPane pane = find(dialog, JOptionPane.class);
		JFileChooser chooser = find(dialog, JFileChooser.class);
		if (pane != null) {
			// Locked because take copies and clears the list from the test thread.
			synchronized (messages) {
				messages.add(String.valueOf(pane.getMessage()));
			}
			// Disposing later lets the open event finish first, then the modal show returns to its
			// caller.
			SwingUtilities.invokeLater(dialog::dispose);
		} else if (chooser != null) {
			// chooseFile is volatile because the test thread sets it and the event thread reads it
			// here.
			chooser.setSelectedFile(chooseFile);
			SwingUtilities.invokeLater(chooser::approveSelection);
		}
	}

	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The messages shown since the last call, after waiting for the count expected. */
	static List<String> take(int expected) throws InterruptedException {
		// After 30 s this goes on with what arrived, maybe fewer than expected, and it clears
		// every message, even beyond the count.
		waitFor(() -> messages.size() >= expected);
		synchronized (messages) {
			List<String> taken = new ArrayList<String>(messages);
			messages.clear();
			return taken;
		}
	}

	/** Waits up to 30 s for a condition, then lets the event queue settle. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// The timeout does not throw; the caller checks the condition itself.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		try {
			// This returns only once every event queued before it has run.
			SwingUtilities.invokeAndWait(() -> { });
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a frame method on the event thread without waiting, as a click would. */
	static void click(Runnable action) {
		SwingUtilities.invokeLater(action);
	}
}
