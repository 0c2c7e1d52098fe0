package mivivia;

/**
	 * Creates and shows the MiviVia frame, then starts it up with the
	 * startup arguments.
	 */
	final class FrameStartupRunner implements Runnable { public final void run() {
		// The instance is assigned before startup so code reached from startup can use it.
		MiviViaJFrame.instance = new MiviViaJFrame();
		// A null reference centres the frame on the screen.
		MiviViaJFrame.instance.setLocationRelativeTo(null);
		MiviViaJFrame.instance.setVisible(true);
		MiviViaJFrame.instance.startup(MiviViaJFrame.startupArgs); } }
