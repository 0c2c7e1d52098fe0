package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import jd2xx.JD2XX;
import mivivia.MeterImageBuilder.Snapshot;

/**
 * The live monitor on the meter's LCD and the UDP server that hands its frames on, each run on a
 * stand-in meter through the main window's controls.
 */
public class LiveMonitorTest {

	/** One probe for every frame, so no probe screen comes up between them. */
	private static final int PN = 0x8207;

	/**
	 * Live Monitor first shows the meter's production date (read by mode 7) on the start screen,
	 * then for each frame the reading, unit, temperature and device time on the LCD, and keeps
	 * the frames' readings, converted as shown, in SampleBuffer; Close ends the monitor and
	 * disposes its windows.
	 */
	@Test
	public void liveMonitorShowsEachFrameAndKeepsItsSamples() throws Exception {
		MeterImageBuilder image = new MeterImageBuilder();
		image.prodDate = MeterImageBuilder.time("2016-03-07 10:00:00");
		// Unit 4 (A/m) divides this probe family's readings by 377: 13 and 3 A/m.
		Snapshot[] frames = {image.addSnapshot(PN, 77, 0, 3 * 377f, 4 * 377f, 12 * 377f),
				image.addSnapshot(PN, 77, 0, 377f, 2 * 377f, 2 * 377f)};
		frames[0].temper = 23.4f;
		frames[1].temper = 21.5f;
		frames[0].unit = frames[1].unit = 4;
		// ISO is the root of the sum of squares: sqrt(3² + 4² + 12²) = 13 and sqrt(1 + 2² + 2²) =
		// 3 A/m.
		String[][] texts = {{"13.0000", "+23.4 'C"}, {"3.00000", "+21.5 'C"}};
		image.install();
		MiviViaJFrame frame = Dialogs.frame();
		// As the program's start does: mode 7 reads the production date the start screen shows.
		DeviceReader status = new DeviceReader(frame, false, (byte) 7);
		status.run();
		assertTrue(status.getSuccess());
		int temperatureUnit = MiviViaJFrame.temperatureUnit;
		// The 'C texts above are expected with temperatureUnit 0. The previous unit is restored in
		// finally.
		MiviViaJFrame.temperatureUnit = 0;
		// The monitor the click starts is told apart from this one by identity.
		Monitor before = frame.monitor;
		Dialogs.click(frame::dispatchProbeAction);
		try {
			Dialogs.waitFor(() -> frame.monitor != before && lcdOf(frame.monitor) != null);
			LcdDisplay lcd = lcdOf(frame.monitor);
			LcdDisplay start = new LcdDisplay();
			start.writeText("Prd:    07/03/16", 6, 10);
			// Only row 6 (dots 48-55), which holds the Prd line, is compared.
			Dialogs.waitFor(() -> same(shown(lcd), start.drawing, 0, 48, 127, 55));
			assertTrue("start screen Prd line", same(shown(lcd), start.drawing, 0, 48, 127, 55));

			boolean[] seen = new boolean[frames.length];
			long end = System.currentTimeMillis() + 25000;
			while (!(seen[0] && seen[1]) && System.currentTimeMillis() < end) {
				// This allows the shown time to lag the device clock by up to three seconds.
				long from = JD2XX.deviceClock() - 3;
				BufferedImage dots = shown(lcd);
				for (int i = 0; i < frames.length; i++) {
					seen[i] |= showsFrame(dots, texts[i][0], texts[i][1], from, JD2XX.deviceClock());
				}
				Thread.sleep(50);
			}
			assertTrue("LCD showed both frames: " + Arrays.toString(seen), seen[0] && seen[1]);

			int count = SampleBuffer.count;
			Dialogs.waitFor(() -> SampleBuffer.count > count);
			assertTrue("SampleBuffer grows", SampleBuffer.count > count);
			boolean[] kept = new boolean[frames.length];
			for (int row = 0; row < SampleBuffer.count; row++) {
				// Column 5 tells the two frames apart: ISO is 13 for the first and 3 for the
				// second.
				int i = ((Float) SampleBuffer.getValue(row, 5)) > 8 ? 0 : 1;
				kept[i] = true;
				// Columns 2-7 are X, Y, Z, ISO, average and temperature. Field values are divided
				// by 377 for A/m; the temperature is not.
				float[] expected = {frames[i].ex / 377, frames[i].ey / 377, frames[i].ez / 377, i == 0 ? 13 : 3,
						frames[i].eavg / 377, frames[i].temper};
				for (int col = 2; col <= 7; col++) {
					assertEquals("row " + row + " col " + col, expected[col - 2], (Float) SampleBuffer.getValue(row, col), 1e-3f);
				}
			}
			assertTrue("SampleBuffer holds both frames", kept[0] && kept[1]);

			// Hovering over a sample shows its average with the digits of the unit shown, as ISO.
			SpectrumPanel panel = Monitor.snapshotPanel;
			Object[] hover = new Object[2];
			SwingUtilities.invokeAndWait(() -> {
				hover[0] = field(panel, "viewX");
				// The mouse is placed viewX past the left margin. hover[0] is then read as the
				// SampleBuffer row whose average the tooltip should show.
				int x = (Integer) hover[0] + (Integer) field(panel, "leftMargin");
				panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, 100, 0, false));
				hover[1] = ((JLabel) field(panel, "tooltipLabel")).getText();
				panel.mouseExited(null);
			});
			String avg = UnitConverter.formatValueFixed((Float) SampleBuffer.getValue((Integer) hover[0], 6), SampleBuffer.unit);
			// The tooltip separates the label, value and unit with non-breaking spaces.
			assertTrue((String) hover[1], ((String) hover[1]).contains("<i>AVG:</i>\u00A0" + avg + "\u00A0A/m"));
		} finally {
			// Close runs even when an assertion fails, so no monitor thread outlives the test.
			Dialogs.click(frame::closeWindow);
			Dialogs.waitFor(() -> !running(Monitor.class));
			MiviViaJFrame.temperatureUnit = temperatureUnit;
		}
		assertFalse("monitor still running after Close", running(Monitor.class));
		assertFalse("monitorWindow disposed", MiviViaJFrame.monitorWindow.isDisplayable());
		assertFalse("monitorDialog disposed", MiviViaJFrame.monitorDialog.isDisplayable());
	}

	/**
	 * The UDP toggle starts a monitor without window and a server on the port chosen, which
	 * answers 55 00 00 00 with the current frame's X, Y, Z and battery voltage as little-endian
	 * floats; the second press stops both and frees the port.
	 */
	@Test
	public void udpServerAnswersWithTheLiveFrameAndStops() throws Exception {
		MeterImageBuilder image = new MeterImageBuilder();
		Snapshot sent = image.addSnapshot(PN, 77, 0, 1.1f, -2.3f, 0.7f);
		sent.vbatt = 3.7f;
		image.install();
		MiviViaJFrame frame = Dialogs.frame();
		int port = freePort();
		// The clock is zeroed so the wait below passes only once the monitor has stored a frame's
		// clock.
		Monitor.deviceData.rtc_Counter.setTime(0);
		Dialogs.click(frame::handleServerToggle);
		try {
			// A device clock in deviceData means the monitor has taken a frame.
			Dialogs.waitFor(() -> UdpDataServer.running && Monitor.deviceData.rtc_Counter.getTime() != 0);
			assertTrue(UdpDataServer.running);
			assertFalse(frame.monitor.windowMode);
			assertFalse(MiviViaJFrame.monitorWindow.isVisible());
			assertFalse(MiviViaJFrame.portSpinner.isEnabled());
			assertTrue(icon().endsWith("stop_24.png"));
			byte[] reply = new byte[32];
			DatagramPacket answer = new DatagramPacket(reply, reply.length);
			try (DatagramSocket client = new DatagramSocket()) {
				client.setSoTimeout(5000);
				client.send(new DatagramPacket(new byte[] {0x55, 0, 0, 0}, 4, InetAddress.getByName("127.0.0.1"), port));
				client.receive(answer);
			}
			// The reply is four 4-byte floats. The larger buffer would reveal a longer reply.
			assertEquals(16, answer.getLength());
			ByteBuffer floats = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(Arrays.asList(1.1f, -2.3f, 0.7f, 3.7f),
					Arrays.asList(floats.getFloat(), floats.getFloat(), floats.getFloat(), floats.getFloat()));
		} finally {
			Dialogs.click(frame::handleServerToggle);
			Dialogs.waitFor(() -> !running(Monitor.class) && !running(UdpDataServer.class));
		}
		assertFalse("monitor or server still running", running(Monitor.class) || running(UdpDataServer.class));
		assertFalse(UdpDataServer.running);
		// Binding throws if the server still holds the port.
		new DatagramSocket(port).close(); // the port is free again
		assertTrue(MiviViaJFrame.portSpinner.isEnabled());
		assertTrue(icon().endsWith("play_24.png"));
	}

	/**
	 * Without a converter the UDP start says so, and the server stops again: the button is back to
	 * play and the port can be chosen again.
	 */
	@Test
	public void udpStartWithoutInterfaceSaysSoAndTurnsBack() throws Exception {
		MiviViaJFrame frame = Dialogs.frame();
		System.clearProperty("jd2xx.image");
		// The returned port is ignored; the spinner only needs to hold a free one.
		freePort();
		Dialogs.take(0);
		Dialogs.click(frame::handleServerToggle);
		assertEquals(Arrays.asList("No Optical/USB Interface Found!"), Dialogs.take(1));
		Dialogs.waitFor(() -> !running(Monitor.class) && !running(UdpDataServer.class));
		assertFalse("monitor or server still running", running(Monitor.class) || running(UdpDataServer.class));
		assertFalse(UdpDataServer.running);
		assertTrue(MiviViaJFrame.portSpinner.isEnabled());
		assertTrue(icon().endsWith("play_24.png"));
	}

	/** Does the LCD show this reading, unit, temperature and a device time in from..to (seconds)? */
	private static boolean showsFrame(BufferedImage dots, String reading, String temperature, long from, long to) {
		LcdDisplay expected = new LcdDisplay();
		expected.writeText("ISO", 0, 0);
		expected.writeText("A/m   ", 0, 22);
		expected.writeValue(reading, 2);
		expected.writeText(temperature, 5, 0);
		// Three regions are compared: row 0 up to column 90 (ISO and unit), rows 8-39 (the
		// reading) and row 5 up to column 62 (the temperature).
		if (!same(dots, expected.drawing, 0, 0, 90, 7) || !same(dots, expected.drawing, 0, 8, 127, 39)
				|| !same(dots, expected.drawing, 0, 40, 62, 47)) {
			return false;
		}
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		// UTC is used so the device seconds are formatted with no zone offset added.
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (long second = from; second <= to; second++) {
			// For each candidate second in from..to, only the time row is redrawn.
			expected.clearScreen();
			expected.writeText(time.format(1000 * second), 7, 0);
			if (same(dots, expected.drawing, 0, 56, 62, 63)) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				// Only lit versus unlit is compared, not colour.
				if (((a.getRGB(x, y) & 0xFFFFFF) != 0) != ((b.getRGB(x, y) & 0xFFFFFF) != 0)) {
					return false;
				}
			}
		}
		return true;
	}

	/** A copy of the frame the LCD shows, taken between two of Monitor's frames. */
	private static BufferedImage shown(LcdDisplay lcd) {
		BufferedImage copy = new BufferedImage(LcdDisplay.WIDTH, LcdDisplay.HEIGHT, BufferedImage.TYPE_BYTE_BINARY);
		synchronized (lcd) {
			copy.setData(lcd.shown.getRaster());
		}
		return copy;
	}

	private static LcdDisplay lcdOf(Monitor monitor) {
		// Returns null while there is no monitor, so waitFor can poll before the click takes
		// effect.
		return monitor == null ? null : (LcdDisplay) field(monitor, "lcd");
	}

	/** A private field of the program's object, as the test reads what it shows. */
	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Is a thread inside this class's run()? */
	private static boolean running(Class<? extends Runnable> type) {
		// True if any live thread has the type's run() anywhere on its stack, including nested
		// calls.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().equals(type.getName()) && element.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Sets the spinner to a free port. */
	private static int freePort() throws Exception {
		int port;
		// Port 0 lets the system choose a free port. The probe socket closes at once so the server
		// can bind that port.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		SwingUtilities.invokeAndWait(() -> MiviViaJFrame.portSpinner.setValue(port));
		return port;
	}

	private static String icon() throws Exception {
		String[] description = new String[1];
		SwingUtilities.invokeAndWait(() -> description[0] = ((ImageIcon) MiviViaJFrame.toggleButton.getIcon()).getDescription());
		return description[0];
	}
}
