/*
 * Checks how Tehillim assembles a day's portion from lesson codes, and how Reader.lessonOf codes a
 * Hebrew day for a Tehillim book.
 */
package book;

import static org.junit.Assert.*;

import org.junit.Test;

public class TehillimTest {
	private static final int DAY = Tehillim.LESSON_IS_DAY;
	private static final int ELUL = Tehillim.LESSON_IS_ELUL;
	private static final int TISHREI = Tehillim.LESSON_IS_TISHREI;

	// the texts of a day's portion, by the lessons the shipped placeholders name; '*' marks an end of paragraph
	static String portion(int lesson) {
		char[] list = new Tehillim().UnCompressStrFromResourceWithAd(new UnCompress(), lesson);
		StringBuffer rc = new StringBuffer();
		// Walks the strings as CustomField does; each contributes the word before its first '.',
		// and flag bit 0x80 adds '*'.
		for (int off = 0, len; (len = CustomField.StrLen(list, off)) > 0; off += len) {
			String text = new String(list, off, len);
			int end = text.indexOf('.');
			rc.append(rc.length() == 0 ? "" : " ").append(text.substring(text.lastIndexOf(' ', end) + 1, end));
			if ((list[off] & 0x80) != 0)
				rc.append('*');
		}
		return rc.toString();
	}

	@Test
	public void buildsTheDaysPortion() {
		assertEquals("1* 2* 3* 4* 5* 6* 7* 8* 9", portion(DAY | 1));
		assertEquals("1* 2* 3* 4* 5* 6* 7* 8* 9* 1* 2* 3", portion(DAY | ELUL | 1));
		assertEquals("141* 142* 143* 144* 145* 146* 147* 148* 149* 150* 151* 85* 86* 87",
				portion(DAY | ELUL | Tehillim.DAY_29_AND_30));
		assertEquals("1* 2* 3* 4* 5* 6* 7* 8* 9* 88* 89* 90", portion(DAY | TISHREI | 1));
		assertEquals("55* 56* 57* 58* 59", portion(DAY | TISHREI | 10));
		// An ordinary lesson number gets the same text through Tehillim as it does straight from
		// UnCompress.
		assertEquals(new String(new UnCompress().UnCompressStrFromResource(35)),
				new String(new Tehillim().UnCompressStrFromResourceWithAd(new UnCompress(), 35)));
	}

	@Test
	public void readerCodesTheDay() {
		int t = MyResources.FLAG_BOOK_TEHILLIM;
		// The table is null because the Tehillim branch of lessonOf never reads it.
		assertEquals(DAY | 15, Reader.lessonOf(null, t, 2025, 4, 13));
		assertEquals(DAY | 30, Reader.lessonOf(null, t, 2026, 12, 10));	// 30 Kislev
		// 29 Tevet is the last day of a 29-day month, so it reads days 29 and 30 together.
		assertEquals(DAY | Tehillim.DAY_29_AND_30, Reader.lessonOf(null, t, 2027, 1, 8));	// 29 Tevet
		assertEquals(DAY | ELUL | Tehillim.DAY_29_AND_30, Reader.lessonOf(null, t, 2025, 9, 22));
		assertEquals(DAY | TISHREI | 1, Reader.lessonOf(null, t, 2025, 9, 23));
	}
}
