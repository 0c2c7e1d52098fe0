package mivivia;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

/**
 * The meter's 128 x 64 dot LCD, shown on MiviViaJFrame.graphPanel by the live monitor. Monitor
 * writes a whole frame into the dot buffer and then calls clear(), which puts that frame on the
 * panel, scaled up, and starts the next one blank. Text rows are 8 dots high and a character cell
 * is 6 dots wide; columns are given in dots, as the meter's firmware places them.
 */
public final class LcdDisplay {

	/**
	 * 8 text rows of 8 dots; 21 whole 6-dot character cells (126 dots) fit across.
	 */
	static final int WIDTH = 128;
	static final int HEIGHT = 64;

	/**
	 * 5 x 7 font for codes 0x20 to 0x7F, five columns a character, leftmost column in the high
	 * byte, top dot in bit 0. It follows the meter's own character set where Monitor relies on
	 * it: '$' is a superscript 2 (the unit labels write "W/m$") and 0x7F is the division sign
	 * (Monitor puts 0x7F in its place in the probe's frequency range).
	 */
	private static final long[] FONT = {
		0x0000000000L, 0x00005F0000L, 0x0007000700L, 0x147F147F14L, 0x090D0A0000L, 0x2313086462L, 0x3649552250L, 0x0005030000L,
		0x001C224100L, 0x0041221C00L, 0x082A1C2A08L, 0x08083E0808L, 0x0050300000L, 0x0808080808L, 0x0060600000L, 0x2010080402L,
		0x3E5149453EL, 0x00427F4000L, 0x4261514946L, 0x2141454B31L, 0x1814127F10L, 0x2745454539L, 0x3C4A494930L, 0x0171090503L,
		0x3649494936L, 0x064949291EL, 0x0036360000L, 0x0056360000L, 0x0814224100L, 0x1414141414L, 0x0041221408L, 0x0201510906L,
		0x324979413EL, 0x7E1111117EL, 0x7F49494936L, 0x3E41414122L, 0x7F4141221CL, 0x7F49494941L, 0x7F09090101L, 0x3E41415132L,
		0x7F0808087FL, 0x00417F4100L, 0x2040413F01L, 0x7F08142241L, 0x7F40404040L, 0x7F0204027FL, 0x7F0408107FL, 0x3E4141413EL,
		0x7F09090906L, 0x3E4151215EL, 0x7F09192946L, 0x4649494931L, 0x01017F0101L, 0x3F4040403FL, 0x1F2040201FL, 0x7F2018207FL,
		0x6314081463L, 0x0304780403L, 0x6151494543L, 0x007F414100L, 0x0204081020L, 0x0041417F00L, 0x0402010204L, 0x4040404040L,
		0x0001020400L, 0x2054545478L, 0x7F48444438L, 0x3844444420L, 0x384444487FL, 0x3854545418L, 0x087E090102L, 0x081454543CL,
		0x7F08040478L, 0x00447D4000L, 0x2040443D00L, 0x007F102844L, 0x00417F4000L, 0x7C04180478L, 0x7C08040478L, 0x3844444438L,
		0x7C14141408L, 0x081414187CL, 0x7C08040408L, 0x4854545420L, 0x043F444020L, 0x3C4040207CL, 0x1C2040201CL, 0x3C4030403CL,
		0x4428102844L, 0x0C5050503CL, 0x4464544C44L, 0x0008364100L, 0x00007F0000L, 0x0041360800L, 0x0804081008L, 0x08082A0808L
	};

	/** 7 x 7 marks for row 0, in the font's layout: a funnel for the filter, a bell for the alarm. */
	private static final long FILTER_MARK = 0x0103077F070301L;
	/**
	 * Both marks are 7 columns wide. The filter covers columns 92 to 98 and the alarm 102 to 108,
	 * clear of the battery from 112.
	 */
	private static final long ALARM_MARK = 0x101C1E5F1E1C10L;

	/**
	 * The large reading: a digit cell is 18 dots, the glyph scaled 3 x 4 (15 x 28 dots) after a
	 * 3-dot gap, so the '*' and 'M' icons and the "E" marker in the first 5 columns stay clear of
	 * a reading drawn from column 2. The '.' cell is 6 dots, which makes a 6-digit reading drawn
	 * from column 8 end where a 6-digit one with a point drawn from column 2 ends.
	 */
	private static final int DIGIT_CELL = 18;
	private static final int POINT_CELL = 6;
	/**
	 * Digits are 7 x 4 = 28 dots high, so the reading covers dots 10 to 37. The point's 4 x 4
	 * block at VALUE_TOP + 24 fills dots 34 to 37, the glyphs' bottom row.
	 */
	private static final int VALUE_TOP = 10;

	/** Dark dots on a lit or an unlit background, as index 0 (off) and 1 (on) of the frame. */
	private static final IndexColorModel LIT = palette(0xA4D65A);
	private static final IndexColorModel UNLIT = palette(0x7C8A68);

	/** The frame being written: a dot is on where the sample is 1 (white in RGB). */
	final BufferedImage drawing = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_BINARY);
	/** The last frame clear() put on the panel, in the same form. */
	final BufferedImage shown = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_BINARY);

	private boolean backlight = false;

	private static IndexColorModel palette(int background) {
		// The casts keep the low 8 bits, so 0xA4D65A gives red 0xA4, green 0xD6 and blue 0x5A.
		// Index 0 is the background and index 1 the dark dot.
		byte[] r = {(byte)(background >> 16), 0x18};
		byte[] g = {(byte)(background >> 8), 0x24};
		byte[] b = {(byte)background, 0x14};
		return new IndexColorModel(1, 2, r, g, b);
	}

	/** Takes effect with the next clear(), which is when the meter's frame is shown too. */
	public synchronized void setBacklight(boolean on) {
		backlight = on;
	}

	/** Blanks the frame being written. */
	public synchronized void clearScreen() {
		WritableRaster raster = drawing.getRaster();
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				raster.setSample(x, y, 0, 0);
			}
		}
	}

	/**
	 * Shows the frame written so far and blanks it for the next one. The panel is drawn on
	 * directly rather than through paintComponent: it is a plain JPanel, and Monitor sends a new
	 * frame about once a second, so a Swing repaint only blanks it until then.
	 */
	public synchronized void clear() {
		// shown must take the frame before clearScreen blanks drawing. The frame is taken and
		// blanked even when nothing can be drawn below.
		shown.setData(drawing.getRaster());
		clearScreen();
		JPanel panel = MiviViaJFrame.graphPanel;
		// Until the panel is displayable it gives no Graphics, so frames sent before the window
		// shows are dropped.
		Graphics graphics = (panel == null) ? null : panel.getGraphics();
		if (graphics == null) {
			return;
		}
		// The palette is picked here, which is why setBacklight waits for clear(). A 2-entry,
		// 1-bit palette matches the binary raster.
		BufferedImage view = new BufferedImage(backlight ? LIT : UNLIT, shown.copyData(null), false, null);
		// Scaled to the panel: its preferred 352 x 176 is 2.75 times 128 x 64.
		graphics.drawImage(view, 0, 0, panel.getWidth(), panel.getHeight(), null);
		graphics.dispose();
	}

	/** Writes text on a row of 8 dots (0 to 7) from a column in dots, 6 dots a character. */
	public synchronized void writeText(String text, int row, int col) {
		for (int i = 0; i < text.length(); i++) {
			// A cell is 5 glyph columns and one blank. A character placed from column 126 shows
			// only its first two columns.
			drawChar(text.charAt(i), col + 6 * i, row * 8, 1, 1);
		}
	}

	/** Writes the main reading in large digits over rows 1 to 4, from a column in dots. */
	public synchronized void writeValue(String text, int col) {
		// "12.5" from column 2 puts '1' at dots 5 to 19, '2' at 23 to 37, the point at 39 to 42
		// and '5' at 47 to 61.
		int x = col;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '.') {
				// A 4 x 4 point on the digits' baseline.
				fill(x + 1, VALUE_TOP + 24, 4, 4);
				x += POINT_CELL;
			} else {
				// The 3-dot gap comes before the glyph, scaled 3 across and 4 down.
				drawChar(c, x + 3, VALUE_TOP, 3, 4);
				x += DIGIT_CELL;
			}
		}
	}

	/** Draws the character with the given code as an icon in a text cell (42 '*', 77 'M'). */
	public synchronized void drawIcon(int code, int row, int col) {
		drawChar((char)code, col, row * 8, 1, 1);
	}

	/**
	 * Marks the filter on row 0. For the probes Monitor flags with the second argument the mark
	 * is drawn reversed, so they can be told apart.
	 */
	public synchronized void setFilterIcon(boolean filter, boolean reversed) {
		if (! filter) {
			return;
		}
		if (reversed) {
			// The block must come first. The mark is then drawn with 0, clearing its dots out of
			// the block, with one dot of block all round.
			fill(91, 0, 9, 8);
			drawColumns(FILTER_MARK, 7, 92, 0, 1, 1, 0);
		} else {
			drawColumns(FILTER_MARK, 7, 92, 0, 1, 1, 1);
		}
	}

	/** Marks the alarm on row 0. */
	public synchronized void setAlarmIcon(boolean alarm) {
		if (alarm) {
			drawColumns(ALARM_MARK, 7, 102, 0, 1, 1, 1);
		}
	}

	/** Draws the battery at the right of row 0 with up to 4 bars; 0 is an empty battery. */
	public synchronized void drawBattery(int level) {
		for (int x = 112; x <= 126; x++) {
			dot(x, 0, 1);
			dot(x, 6, 1);
		}
		for (int y = 0; y <= 6; y++) {
			dot(112, y, 1);
			dot(126, y, 1);
		}
		fill(127, 2, 1, 3);
		// Levels below 0 show no bar and above 4 show four. Bars start at 114, 117, 120 and 123,
		// each 2 wide, inside the outline ending at 126.
		int bars = Math.max(0, Math.min(4, level));
		for (int i = 0; i < bars; i++) {
			fill(114 + 3 * i, 2, 2, 3);
		}
	}

	/** Codes outside the font are left blank. */
	private void drawChar(char c, int x, int y, int scaleX, int scaleY) {
		if ((c >= 0x20) && (c < 0x20 + FONT.length)) {
			drawColumns(FONT[c - 0x20], 5, x, y, scaleX, scaleY, 1);
		}
	}

	/** Sets the glyph's dots to the value, each dot as a block of scaleX x scaleY. */
	private void drawColumns(long glyph, int width, int x, int y, int scaleX, int scaleY, int value) {
		for (int column = 0; column < width; column++) {
			// Column 0 comes from the highest byte in use: a shift of 32 for width 5, 48 for width
			// 7.
			int bits = (int)(glyph >> (8 * (width - 1 - column))) & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// Bit 0 is the top dot, so bit n lands n * scaleY dots down.
				if ((bits & (1 << bit)) == 0) {
					continue;
				}
				for (int dy = 0; dy < scaleY; dy++) {
					for (int dx = 0; dx < scaleX; dx++) {
						dot(x + column * scaleX + dx, y + bit * scaleY + dy, value);
					}
				}
			}
		}
	}

	private void fill(int x, int y, int width, int height) {
		for (int dy = 0; dy < height; dy++) {
			for (int dx = 0; dx < width; dx++) {
				dot(x + dx, y + dy, 1);
			}
		}
	}

	/** Text running past the edge is cut off, as on the meter. */
	private void dot(int x, int y, int value) {
		// Negative coordinates are dropped too, so callers need not clip.
		if ((x >= 0) && (x < WIDTH) && (y >= 0) && (y < HEIGHT)) {
			drawing.getRaster().setSample(x, y, 0, value);
		}
	}
}
