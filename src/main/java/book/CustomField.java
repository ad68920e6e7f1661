package book;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A custom-field text: strings of [flag][indent][text][0] back to back, and one 0 more;
// it ends where fewer than CustomFldStr_sizeof chars are left.
public class CustomField {
	private static final int		CustomFldStr_flag		= 0;
	private static final int		CustomFldStr_indent		= 1;
	private static final int		CustomFldStr_str		= 2;
	private static final int		CustomFldStr_sizeof		= 3;

	private static final char CUSTOM_FIELD_LINES_FONT_HEBREW		= 0x0010;
	private static final char CUSTOM_FIELD_LINES_END_OF_PARAGRAPH	= 0x0080;

	private final char[] text;
	private int width = -1;
	final Vector lines = new Vector();	// the screen lines, String
	final Vector xs = new Vector();	// where each line starts, Integer

	CustomField(char[] text) {
		this.text = text;
	}

	// length of the string at off, from its flag to its 0 inclusive; 0 where s holds none
	static int StrLen(char[] s, int off) {
		// Fewer than three chars left is the end of the text, and a 0 here is what stops layout.
		if (s.length - off < CustomFldStr_sizeof)
			return 0;
		int i = off + CustomFldStr_str;
		while (s[i] != 0)
			i++;
		// A string of flag, indent, 'a', 'b', 0 at off gives 5.
		return i - off + 1;
	}

	// copies src's string into dest at off; returns the offset after it
	static int copy(char[] dest, int off, char[] src) {
		int len = StrLen(src, 0);
		System.arraycopy(src, 0, dest, off, len);
		return off + len;
	}

	static char[] strcpy_3(char[] a, char[] b, char[] c) {
		// The extra char stays 0 and ends the result as a text ends, so the three strings read as
		// one text.
		char[] rc = new char[StrLen(a, 0) + StrLen(b, 0) + StrLen(c, 0) + 1];
		copy(rc, copy(rc, copy(rc, 0, a), b), c);
		return rc;
	}

	// breaks the text into lines of the font within the width; returns how many
	int layout(Font font, int width) {
		// Lines are kept per width, so only a new width lays the text out again.
		if (width == this.width)
			return lines.size();
		this.width = width;
		lines.removeAllElements();
		xs.removeAllElements();
		for (int off = 0, len; (len = StrLen(text, off)) > 0; off += len) {
			int flag = text[off + CustomFldStr_flag];
			int indent = text[off + CustomFldStr_indent];
			boolean hebrew = (flag & CUSTOM_FIELD_LINES_FONT_HEBREW) != 0;
			StringBuffer buf = new StringBuffer();
			for (int i = off + CustomFldStr_str; text[i] != 0; i++) {
				char c = text[i];
				// With the Hebrew flag, 0xE0..0xFA map to U+05D0..U+05EA; 0xE1 becomes U+05D1.
				buf.append(hebrew && c >= 0xE0 && c <= 0xFA ? (char)(c - 0xE0 + 0x05D0) : c);
			}
			String str = buf.toString();
			// end + 1 skips the space that ended the line.
			for (int start = 0, end; start < str.length(); start = end + 1) {
				// take words while they fit, at least one
				for (end = start; end < str.length(); ) {
					int next = str.indexOf(' ', end + 1);
					if (next < 0)
						next = str.length();
					// Width is checked only past the first word, so a word wider than the line
					// still gets a line of its own and the loop always advances.
					if (end > start && font.stringWidth(str.substring(start, next)) > width - indent)
						break;
					end = next;
				}
				String line = (hebrew ? "\u200F" : "") + str.substring(start, end);	// RLM: a right-to-left line
				lines.addElement(line);
				// Right-to-left lines are right-aligned: width 100, indent 4 and a 40-pixel line
				// start at x 56.
				xs.addElement(new Integer(hebrew ? width - indent - font.stringWidth(line) : indent));
			}
			if ((flag & CUSTOM_FIELD_LINES_END_OF_PARAGRAPH) != 0) {
				lines.addElement("");
				xs.addElement(new Integer(0));
			}
		}
		return lines.size();
	}

	// paints the lines from line top on, as many as the height holds
	void paint(Graphics g, Font font, int top, int height) {
		g.setFont(font);
		for (int i = top, y = 0; i < lines.size() && y < height; i++, y += font.getHeight())
			g.drawString((String)lines.elementAt(i), ((Integer)xs.elementAt(i)).intValue(), y, Graphics.TOP | Graphics.LEFT);
	}
}
