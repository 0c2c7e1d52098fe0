package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

import jd2xx.JD2XX;

/**
 * Meter > Firmware Update...: the encrypted hex file is checked line by line against
 * the meter's device id, then uploaded table by table behind the progress dialog.
 */
public class FirmwareTest {

	/** Program words the file sets, by word index (four hex bytes a word, address / 4). */
	private final Map<Integer, Integer> words = new TreeMap<Integer, Integer>();

	/**
	 * The image is installed before each test, and the firmware memory is cleared so every test
	 * starts from empty. The refusal test depends on that empty start.
	 */
	@Before
	public void setUp() throws Exception {
		new MeterImageBuilder().install();
		JD2XX.firmwareMemory().clear();
	}

	/**
	 * A valid file ends with every table uploaded stored in the meter: the vector table area
	 * (words 0-0x7F, the first two forced to the reset jump) and each table up to the last word
	 * the file sets, the words it does not set erased (0xFFFFFF).
	 */
	@Test
	public void validFileIsUploadedWhole() throws Exception {
		update(hexFile("02C3"));
		assertEquals(Arrays.asList("Firmware Updated Successfully"), Dialogs.take(1));

		Map<Integer, Integer> expected = new TreeMap<Integer, Integer>();
		// Word indices run 0 to 0x7F, then jump to 0x500 and go on to 0x51F. Memory is keyed by
		// twice the word index, so word 0x500 sits at key 0xA00. Words the file leaves unset, such
		// as 0x518 to 0x51F, are expected as 0xFFFFFF.
		for (int i = 0; i < 0x520; i = (i == 0x7F) ? 0x500 : i + 1) {
			expected.put(2 * i, words.containsKey(i) ? words.get(i) : 0xFFFFFF);
		}
		// Words 0 and 1 (keys 0 and 2) are expected to hold these values whatever the file gives
		// them.
		expected.put(0, 0x040100);
		expected.put(2, 0);
		assertEquals(expected, JD2XX.firmwareMemory());
	}

	/**
	 * A line whose checksum is wrong, and a file made for another device id, are refused with
	 * the code's own messages before anything is uploaded.
	 */
	@Test
	public void badLineOrOtherDeviceUploadsNothing() throws Exception {
		List<String> lines = hexFile("02C3");
		String line = lines.get(4);
		// Character 9 is the first data digit after ":", the count, the address and the type.
		// Changing it leaves the line's checksum stale.
		lines.set(4, line.substring(0, 9) + (line.charAt(9) == '0' ? '1' : '0') + line.substring(10));
		update(lines);
		assertEquals(Arrays.asList("Invalid Data!"), Dialogs.take(1));

		update(hexFile("02C4"));
		assertEquals(Arrays.asList("Device ID does not match!"), Dialogs.take(1));
		assertTrue(JD2XX.firmwareMemory().isEmpty());
	}

	/** Chooses the lines, encrypted as the program expects them, in Firmware Update... */
	private static void update(List<String> lines) throws Exception {
		Field field = UnitConverter.class.getDeclaredField("cipherAlgorithmBytes");
		field.setAccessible(true);
		// The transformation and key come from the program's own constants, so the file decrypts
		// as a real one would. The key's algorithm is the part before the first "/".
		String transformation = new String((byte[]) field.get(null), StandardCharsets.US_ASCII);
		byte key[] = new byte[8];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (MeasureStats.keyBytes[i] ^ 0x55);
		}
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]));
		File file = File.createTempFile("firmware", ".hex");
		file.deleteOnExit();
		// Every line, the last one included, ends in CRLF.
		byte text[] = (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII);
		Files.write(file.toPath(), cipher.doFinal(text));

		Dialogs.chooseFile = file;
		Dialogs.click(Dialogs.frame()::handleFirmwareUpdate);
	}

	/**
	 * A firmware file for the device id given (4 hex digits, the meter is 707 = 02C3): the id
	 * line, then hex records: a base address, four words at 8, 24 words from 0x500 and the end.
	 */
	private List<String> hexFile(String id) {
		List<String> lines = new ArrayList<String>();
		lines.add(":" + id + "00");
		// Type 4 with data 0000 sets the upper address to 0. Its checksum is -6 & 0xFF = FA,
		// giving ":020000040000FA".
		lines.add(record(0, 4, 0, 0));
		lines.add(data(8));
		for (int i = 0x500; i < 0x518; i += 4) {
			lines.add(data(i));
		}
		lines.add(record(0, 1));
		return lines;
	}

	/** A data record of four words from word index at, each 0xA5 followed by its index. */
	private String data(int at) {
		int bytes[] = new int[16];
		for (int w = 0; w < 4; w++) {
			int word = 0xA50000 | (at + w);
			words.put(at + w, word);
			// The low byte comes first and the fourth byte stays 0, so word 0xA50501 becomes 01 05
			// A5 00.
			bytes[4 * w] = word & 0xFF;
			bytes[4 * w + 1] = word >> 8 & 0xFF;
			bytes[4 * w + 2] = word >> 16;
		}
		// The byte address is four times the word index, so word 0x500 starts at 0x1400.
		return record(4 * at, 0, bytes);
	}

	/** One hex record: count, address, type, data, two's complement checksum. */
	private static String record(int address, int type, int... data) {
		StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
		int sum = data.length + (address >> 8) + (address & 0xFF) + type;
		for (int b : data) {
			line.append(String.format("%02X", b));
			sum += b;
		}
		// This is the two's complement of the byte sum. For the end record the sum is 1, which
		// gives FF: ":00000001FF".
		return line.append(String.format("%02X", -sum & 0xFF)).toString();
	}
}
