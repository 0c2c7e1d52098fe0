package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Checks the LCD's dot buffer against the layout Monitor writes, without showing the panel.
 */
public class LcdDisplayTest {

	/**
	 * Monitor draws a reading with a point from column 2 and a 6-digit one from column 8 so that
	 * both end at the same dot, and places a text by row and dot column.
	 */
	@Test
	public void readingsAndTextLandWhereMonitorPutsThem() {
		LcdDisplay lcd = new LcdDisplay();
		lcd.writeValue("1.23457", 2);
		int withPoint = rightmostLit(lcd.drawing, 0, 63);
		// The reading reaches past column 60.
		assertTrue(withPoint > 60);
		// A reading takes dot rows 8 to 39, with nothing lit above or below them.
		assertTrue(litIn(lcd.drawing, 0, 8, 127, 39));
		assertFalse(litIn(lcd.drawing, 0, 0, 127, 7));
		assertFalse(litIn(lcd.drawing, 0, 40, 127, 63));
		lcd.clearScreen();
		lcd.writeValue("123457", 8);
		// The rightmost column is the same, so both layouts end on the same dot.
		assertEquals(withPoint, rightmostLit(lcd.drawing, 0, 63));

		lcd.clearScreen();
		lcd.writeText("X:", 5, 63);
		// Two 6-dot cells from dot 63 on the 8-dot row 5.
		assertTrue(litIn(lcd.drawing, 63, 40, 74, 47));
		assertFalse(litIn(lcd.drawing, 0, 0, 62, 63));
		assertFalse(litIn(lcd.drawing, 75, 0, 127, 63));
		assertFalse(litIn(lcd.drawing, 0, 0, 127, 39));
		assertFalse(litIn(lcd.drawing, 0, 48, 127, 63));
	}

	/** clear() shows the frame and starts the next one blank, so old text does not carry over. */
	@Test
	public void clearedFrameHoldsNothingOfTheOneBefore() {
		LcdDisplay lcd = new LcdDisplay();
		lcd.writeText("STOP", 3, 54);
		lcd.clear();
		// STOP is four 6-dot cells from dot 54, covering columns 54-77 on row 3 (dots 24-31).
		assertTrue(litIn(lcd.shown, 54, 24, 77, 31));
		assertFalse(litIn(lcd.drawing, 0, 0, 127, 63));
		lcd.writeText("ISO", 0, 0);
		lcd.clear();
		assertFalse(litIn(lcd.shown, 0, 8, 127, 63));
		// The three cells of ISO cover columns 0-17 of row 0.
		assertTrue(litIn(lcd.shown, 0, 0, 17, 7));
	}

	private static boolean lit(BufferedImage image, int x, int y) {
		// Any pixel that is not black counts as lit. The mask drops alpha.
		return (image.getRGB(x, y) & 0xFFFFFF) != 0;
	}

	private static boolean litIn(BufferedImage image, int x0, int y0, int x1, int y1) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				if (lit(image, x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	private static int rightmostLit(BufferedImage image, int y0, int y1) {
		for (int x = LcdDisplay.WIDTH - 1; x >= 0; x--) {
			if (litIn(image, x, y0, x, y1)) {
				return x;
			}
		}
		// Returns -1 when no column is lit.
		return -1;
	}
}
