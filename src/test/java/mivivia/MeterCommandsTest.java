package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import jd2xx.JD2XX;

/**
 * Meter > Status..., its Start, Stop Monitoring and Set Clock against the converter
 * stand-in serving a builder image.
 */
public class MeterCommandsTest {

	private static final long START = MeterImageBuilder.time("2015-07-01 08:00:00");

	@After
	public void tearDown() throws Exception {
		MiviViaJFrame frame = Dialogs.frame();
		// Hides the parameters dialog that a test may leave open.
		SwingUtilities.invokeAndWait(() -> frame.parametersDialog.setVisible(false));
		Dialogs.take(0);
	}

	/** An SM40G, serial 0x4012 with firmware 2.5, with a monitoring scheduled. */
	private static MeterImageBuilder meter() {
		MeterImageBuilder b = new MeterImageBuilder();
		b.serialNumber = 0x4012;
		b.firmware = 0x0205;
		b.monitoringScheduled = true;
		b.startDate = START;
		// This is twelve hours in seconds, so 08:00 becomes 20:00, as the end field shows.
		b.endDate = START + 12 * 3600;
		b.sampleTime = 2;
		b.averageTime = 6;
		b.timeoutSeconds = 30;
		b.isoValue = 20.0f;
		return b;
	}

	/** Runs one DeviceReader mode on this thread, as the frame's worker does. */
	private static boolean read(int mode) throws Exception {
		DeviceReader reader = new DeviceReader(Dialogs.frame(), true, (byte) mode);
		reader.run();
		return reader.getSuccess();
	}

	/**
	 * Status... reads the meter (mode 7) into the parameters dialog; Start writes the edited
	 * fields (mode 8), and the next Status... reads them back from the meter.
	 */
	@Test
	public void statusShowsTheParametersAndStartWritesTheEditedOnes() throws Exception {
		MiviViaJFrame frame = Dialogs.frame();
		meter().install();
		Dialogs.click(frame::handleStatus);
		Dialogs.waitFor(frame.parametersDialog::isVisible);
		// S/N and firmware as the live monitor's start screen prints them
		assertEquals("0590018", frame.serialText.getText());
		assertEquals("v2.5", frame.firmwareText.getText());
		assertEquals("12/05/14", frame.productionText.getText());
		assertEquals("01/07/15 08:00:00", frame.startField.getText());
		assertEquals("01/07/15 20:00:00", frame.endField.getText());
		assertTrue(frame.scheduledBox.isSelected());
		assertEquals("2", frame.sampleTimeField.getText());
		assertEquals("6", frame.averageTimeField.getText());
		assertEquals("30", frame.timeoutField.getText());
		assertEquals("20.0", frame.isoField.getText());

		SwingUtilities.invokeAndWait(() -> {
			frame.sampleTimeField.setText("5");
			frame.endField.setText("02/07/15 18:30:00");
			frame.isoField.setText("12.5");
			frame.timeoutField.setText("45");
		});
		Dialogs.click(frame::dispatchStartAction);
		// PARAMETERS + 26 holds the timeout, so 45 there means Start has written the edited
		// fields.
		Dialogs.waitFor(() -> (JD2XX.meterMemory()[MeterImageBuilder.PARAMETERS + 26] & 0xff) == 45);
		Dialogs.waitFor(() -> !MiviViaJFrame.progressDialog.isVisible());

		// Forget what Start put here, so only the meter can fill the dialog again.
		MeasureStats.sampleTime = MeasureStats.timeoutSeconds = 0;
		MeasureStats.isoValue = 0;
		MeasureStats.endDate.setTime(0);
		Dialogs.click(frame::handleStatus);
		Dialogs.waitFor(frame.parametersDialog::isVisible);
		assertEquals("5", frame.sampleTimeField.getText());
		assertEquals("01/07/15 08:00:00", frame.startField.getText());
		assertEquals("02/07/15 18:30:00", frame.endField.getText());
		assertEquals("12.5", frame.isoField.getText());
		assertEquals("45", frame.timeoutField.getText());
		assertTrue(frame.scheduledBox.isSelected());
		assertEquals(Arrays.asList(), Dialogs.take(0));
		SwingUtilities.invokeAndWait(() -> frame.parametersDialog.setVisible(false));
	}

	/** Stop Monitoring (mode 6) leaves no monitoring scheduled on the meter. */
	@Test
	public void stopMonitoringUnschedulesTheMonitoring() throws Exception {
		meter().install();
		assertTrue(read(7));
		assertTrue(MeasureStats.monitoringScheduled);
		assertTrue(read(6));
		assertTrue(read(7));
		assertFalse(MeasureStats.monitoringScheduled);
	}

	/**
	 * Set Clock (mode 5) sets the meter's clock to the time given, as its live frames then carry;
	 * the menu item gives the local time now.
	 */
	@Test
	public void setClockSetsTheMeterClock() throws Exception {
		MiviViaJFrame frame = Dialogs.frame();
		meter().install();
		long set = MeterImageBuilder.time("2020-02-29 12:34:56");
		MiviViaJFrame.clock = new Date(set * 1000);
		assertTrue(read(5));
		try {
			// The test opens its own link to read a live frame directly. It is closed in finally
			// so later reads can open it.
			assertTrue(ConverterLink.open() && ConverterLink.sendPing() && ConverterLink.readBlock());
			long live = 0;
			for (int i = 63; i >= 60; i--) {
				// Bytes 60-63 are read as a little-endian 32-bit time, with byte 63 as the high
				// byte.
				live = live << 8 | (ConverterLink.responseBuffer[i] & 0xff);
			}
			// A two-second tolerance covers the time the write and the read take.
			assertEquals(set, live, 2);
		} finally {
			ConverterLink.close();
		}

		long now = System.currentTimeMillis();
		// Local time in seconds since the epoch: UTC milliseconds plus the zone's current offset.
		long local = (now + TimeZone.getDefault().getOffset(now)) / 1000;
		Dialogs.click(frame::handleSetClock);
		Dialogs.waitFor(() -> Math.abs(JD2XX.deviceClock() - local) <= 2);
		Dialogs.waitFor(() -> !MiviViaJFrame.progressDialog.isVisible());
		assertEquals(local, JD2XX.deviceClock(), 2);
	}

	/**
	 * A meter that is not an SM40G is named "Unknown Device"; a parameters block with a wrong
	 * checksum fails Status... with the code's own message, and no parameters dialog opens.
	 */
	@Test
	public void otherDeviceAndCorruptParametersAreReported() throws Exception {
		MiviViaJFrame frame = Dialogs.frame();
		MeterImageBuilder b = meter();
		b.status = 0x0120;
		b.install();
		MiviViaJFrame.deviceLabel.setText("");
		// The result is ignored; only the device name is checked.
		read(7);
		assertEquals("Unknown Device", MiviViaJFrame.deviceLabel.getText());

		b.status = 0x0110;
		File image = b.install();
		byte m[] = b.toBytes();
		m[MeterImageBuilder.PARAMETERS + 26]++; // the timeout changed, its checksum not
		// The image file install wrote is overwritten with the corrupted bytes.
		Files.write(image.toPath(), m);
		Dialogs.click(frame::handleStatus);
		assertEquals(Arrays.asList("Communication Error!"), Dialogs.take(1));
		Dialogs.waitFor(() -> !MiviViaJFrame.progressDialog.isVisible());
		Thread.sleep(200); // time for a wrongly opened dialog to show
		Dialogs.waitFor(() -> true);
		assertFalse(frame.parametersDialog.isVisible());
	}
}
