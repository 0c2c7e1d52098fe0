/*
 * Answers UDP requests with the latest field and battery readings, on the port chosen in
 * portSpinner and on its own thread. Each 4-byte datagram equal to the header gets a 16-byte reply
 * to its sender holding x, y, z and battery voltage from Monitor.deviceData. While it runs, the
 * port spinner and live monitor button are disabled and the toggle button shows the stop icon; all
 * three are restored when the loop ends or the socket fails. The loop runs while the static
 * running flag is true, so stopping it takes clearing running and then calling sendPing to unblock
 * the waiting receive.
 */
package mivivia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import javax.swing.ImageIcon;

public final class UdpDataServer implements Runnable {
    /**
     * A request must be exactly these four bytes: 0x55 followed by three zeros.
     */
    private static byte[] header = {0x55, 0, 0, 0};
    private ImageIcon playIcon = new ImageIcon(getClass().getResource("/mivivia/img/play_24.png"));
    private ImageIcon stopIcon = new ImageIcon(getClass().getResource("/mivivia/img/stop_24.png"));
    private static float fieldX;
    private static float fieldY;
    private static float fieldZ;
    private static float batteryVoltage;
    public static boolean running = false;

    public static void sendPing() {
	// Four zero bytes differ from the header, so the ping never gets a reply.
	byte[] buffer = {0, 0, 0, 0};
	// The ping is sent from any free port to the loopback address on the listening port, which
	// wakes a blocked receive so the loop can see running turn false; the socket is closed also
	// when the send fails.
	try (DatagramSocket socket = new DatagramSocket()) {
	    InetAddress targetAddress = InetAddress.getLoopbackAddress();
	    int targetPort = (Integer) MiviViaJFrame.portSpinner.getValue();
	    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, targetAddress, targetPort);
	    socket.send(packet);
	} catch (IOException e) {
	}
    }

    public final void run() {
	byte[] receiveData = new byte[4];
	// Reused for every reply; all 16 bytes are rewritten before each send.
	byte[] sendData = new byte[16];
	MiviViaJFrame.portSpinner.setEnabled(false);
	MiviViaJFrame.liveMonitorButton.setEnabled(false);
	MiviViaJFrame.toggleButton.setIcon(stopIcon);
	try {
	    DatagramSocket socket = new DatagramSocket(((Integer) MiviViaJFrame.portSpinner.getValue()).intValue());
	    // Set only once the socket is bound; if binding fails, for example because the port is
	    // taken, the catch restores the controls and running stays false.
	    running = true;
	    while (running == true) {
		DatagramPacket rcvData = new DatagramPacket(receiveData, receiveData.length);
		socket.receive(rcvData);
		// Checked again after receive, so the wake-up ping ends the loop instead of being handled.
		if (running == true) {
		    // getData returns the whole 4-byte buffer, leftover bytes of earlier packets included,
		    // so only a packet of the header's length is compared.
		    if (rcvData.getLength() == header.length && Arrays.equals(header, rcvData.getData())) {
			InetAddress senderAddress = rcvData.getAddress();
			int senderPort = rcvData.getPort();
			// The readings are taken when each request arrives, not cached between requests.
			fieldX = Monitor.deviceData.ex;
			fieldY = Monitor.deviceData.ey;
			fieldZ = Monitor.deviceData.ez;
			batteryVoltage = Monitor.deviceData.vbatt;
			// Each float is sent as its IEEE 754 bits, least significant byte first, in the order
			// x, y, z, battery; 1.0f, with bits 0x3F800000, is sent as 00 00 80 3F.
			sendData[15] = (byte) (Float.floatToIntBits(batteryVoltage) >> 24);
			sendData[14] = (byte) (Float.floatToIntBits(batteryVoltage) >> 16);
			sendData[13] = (byte) (Float.floatToIntBits(batteryVoltage) >> 8);
			sendData[12] = (byte) (Float.floatToIntBits(batteryVoltage));
			sendData[11] = (byte) (Float.floatToIntBits(fieldZ) >> 24);
			sendData[10] = (byte) (Float.floatToIntBits(fieldZ) >> 16);
			sendData[9] = (byte) (Float.floatToIntBits(fieldZ) >> 8);
			sendData[8] = (byte) (Float.floatToIntBits(fieldZ));
			sendData[7] = (byte) (Float.floatToIntBits(fieldY) >> 24);
			sendData[6] = (byte) (Float.floatToIntBits(fieldY) >> 16);
			sendData[5] = (byte) (Float.floatToIntBits(fieldY) >> 8);
			sendData[4] = (byte) (Float.floatToIntBits(fieldY));
			sendData[3] = (byte) (Float.floatToIntBits(fieldX) >> 24);
			sendData[2] = (byte) (Float.floatToIntBits(fieldX) >> 16);
			sendData[1] = (byte) (Float.floatToIntBits(fieldX) >> 8);
			sendData[0] = (byte) (Float.floatToIntBits(fieldX));
			DatagramPacket sndData = new DatagramPacket(sendData, sendData.length, senderAddress, senderPort);
			socket.send(sndData);
		    }
		}
	    }
	    socket.close();
	    running = false;
	    MiviViaJFrame.portSpinner.setEnabled(true);
	    MiviViaJFrame.liveMonitorButton.setEnabled(true);
	    MiviViaJFrame.toggleButton.setIcon(playIcon);
	} catch (IOException e) {
	    running = false;
	    MiviViaJFrame.portSpinner.setEnabled(true);
	    MiviViaJFrame.liveMonitorButton.setEnabled(true);
	    MiviViaJFrame.toggleButton.setIcon(playIcon);
	}
	// Reached after both the normal exit and the catch, leaving the controls ready for another
	// start.
	running = false;
	MiviViaJFrame.portSpinner.setEnabled(true);
	MiviViaJFrame.liveMonitorButton.setEnabled(true);
	MiviViaJFrame.toggleButton.setIcon(playIcon);
    }
}
