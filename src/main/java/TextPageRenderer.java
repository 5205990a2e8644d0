import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A table of byte texts (pages) and their drawing. A table is a 16-bit page count, then each page
 * as a length byte and its bytes; a byte is a Latin-1 character, 0x0A a line break and 0x10..0x1F
 * an inline colour code. Twenty scratch pages follow the table for texts built at run time.
 */
public class TextPageRenderer {
	static final int[] COLORS = {
		0xffffff, 0xc0c0c0, 0xffe040, 0x60ff60, 0x60c0ff, 0xffc000, 0xff6060, 0x808080,
		0xff80ff, 0x80ffff, 0xffa060, 0xa0a0ff, 0xffffa0, 0x40a040, 0xa04040, 0x000000,
	};
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	byte[][] pages;
	int pageCount;

	public TextPageRenderer(byte[] table) {
		this.pageCount = GameCanvas.readShortAt(table, 0);
		// Twenty slots past the table hold texts built at run time; they stay null until filled,
		// and drawPageAt draws nothing for a null page.
		this.pages = new byte[this.pageCount + 20][];
		int p = 2;
		for (int i = 0; i < this.pageCount; i++) {
			// The length byte is read unsigned, so a page holds 0 to 255 bytes.
			this.pages[i] = new byte[table[p++] & 0xff];
			System.arraycopy(table, p, this.pages[i], 0, this.pages[i].length);
			p += this.pages[i].length;
		}
	}

	/**
	 * Draws a page in colour color at (x, y) with a Graphics anchor; anchor -1 wraps the text into
	 * lines that end at the screen's right edge less x.
	 */
	void drawPageAt(Graphics g, int page, int color, int x, int y, boolean flag, int anchor) {
		byte[] text = this.pages[page];
		if (text == null) {
			return;
		}
		int width = anchor == -1 ? GameCanvas.screenWidth - 2 * x : Integer.MAX_VALUE;
		g.setFont(font);
		g.setColor(COLORS[color & 15]);
		StringBuffer line = new StringBuffer();
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 10) {
				lines++;
			}
		}
		// A BOTTOM anchor lifts the block by its whole height. With 3 lines and a font height of
		// 14, drawing starts 42 pixels above y. Only 0x0A breaks are counted here, not wrapped
		// lines.
		int top = anchor != -1 && (anchor & Graphics.BOTTOM) != 0 ? y - lines * font.getHeight() : y;
		// Graphics.drawString needs a horizontal anchor bit, so LEFT stands in when the anchor has
		// none.
		int h = anchor == -1 ? Graphics.LEFT : anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		// The loop runs one past the end and reads a line break there, so the last line is always
		// drawn.
		for (int i = 0; i <= text.length; i++) {
			int c = i < text.length ? text[i] & 0xff : 10;
			// A colour code changes the colour of the rest of the text without taking any width;
			// 0x12 selects COLORS[2].
			if (c >= 0x10 && c < 0x20) {
				g.setColor(COLORS[c & 15]);
			} else if (c == 10 || font.stringWidth(line.toString()) + font.charWidth((char) c) > width) {
				g.drawString(line.toString(), x, top, Graphics.TOP | (h == 0 ? Graphics.LEFT : h));
				top += font.getHeight();
				line.setLength(0);
				if (c != 10) {
					line.append((char) c);
				}
			} else {
				line.append((char) c);
			}
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] appendNumber(byte[] t, int n) {
		return concat(t, digits(n));
	}

	static byte[] prependNumber(int n, byte[] t) {
		return concat(digits(n), t);
	}

	// The text behind an inline colour code
	static byte[] prefixWithCode(byte[] t, int code) {
		// The code is masked into 0x10..0x1F, which is the range drawPageAt reads as a colour.
		return concat(new byte[] {(byte) (0x10 | (code & 15))}, t);
	}

	static byte[] digits(int n) {
		return String.valueOf(n).getBytes();
	}
}
