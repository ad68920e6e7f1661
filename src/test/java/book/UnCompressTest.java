package book;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class UnCompressTest {
	private final int flag = MyResources.book_info_flag;

	@After
	public void restoreBookType() {
		MyResources.book_info_flag = flag;
	}

	static String read(int book_info_flag, int id) {
		// Set before decoding, since where an id is read from depends on the book type.
		MyResources.book_info_flag = book_info_flag;
		char[] text = new UnCompress().UnCompressStrFromResource(id);
		return text == null ? null : new String(text);
	}

	// the shipped placeholder texts name their lesson: "... 35. ..."
	static void assertLesson(int lesson, String text) {
		// Found past index 0, as the text begins with its flag chars.
		assertTrue(text, text.indexOf(" " + lesson + ".") > 0);
	}

	@Test
	public void decompressesEachCodeAndPicksTheEntry() {
		// /13 entry 0: literal 0x10 and 0, copy of 3 bytes, space + 'A', back-reference of 3 at distance 5
		assertEquals("\u0010\0\u00e0\u00e1\u00e2 A\u00e0\u00e1\u00e2\0\0\0", read(MyResources.FLAG_BOOK_MM_DD, 361));
		String lesson = read(MyResources.FLAG_BOOK_MM_DD, 35);	// /2, entry 4
		assertLesson(35, lesson);
		assertEquals("\u0010\0", lesson.substring(0, 2));
		assertEquals("\u0010\0\u00f9\u00e9\u00e7\u00e4 \u00e9\u00e5\u00ee\u00e9\u00fa - \u00fa\u00f9\"\u00f2\0\0\0",
				read(MyResources.FLAG_BOOK_MM_DD, 65535));
	}

	@Test
	public void addressesEachBookType() {
		assertLesson(35, read(MyResources.FLAG_BOOK_RAMBAM_1, 20));	// /2, entry 4
		assertLesson(33, read(MyResources.FLAG_BOOK_RAMBAM_3, 8));	// /2, entry 2
		assertLesson(34, read(MyResources.FLAG_BOOK_HAYOM, 0x0203 + 1));
		int tanyaHebrew = MyResources.FLAG_BOOK_TANYA | MyResources.FLAG_NEED_HEBREW_SUPPORT;
		assertLesson(34, read(tanyaHebrew, 0x0203 + 1));	// part 2, page 3
		assertLesson(34, read(MyResources.FLAG_BOOK_TANYA, 0x010E + 1));	// English: part 1, page 14
		assertEquals(read(MyResources.FLAG_BOOK_MM_DD, 361), read(tanyaHebrew, 0x1100 + 1));	// leap: part 1 in /13
		assertLesson(61, read(MyResources.FLAG_SIE_BOOK, 3));	// /3, its first entry
		assertLesson(61, read(MyResources.FLAG_HOLIDAY_GUIDE, 3));	// so is a holiday guide's
		// Moreh Shiur: lesson 182 is the second of /10, /27 and /78
		assertEquals("\0\0F182\0\0\0M182\0\0\0L182\0\0", read(MyResources.FLAG_BOOK_MOREH_SHIUR, 182));
	}

	@Test
	public void failsWithNull() {
		assertNull(read(MyResources.FLAG_BOOK_MM_DD, 1000));	// no /34
		assertNull(read(MyResources.FLAG_BOOK_MM_DD, 362));	// /13 entry 1: real length 9, decodes 4
		assertNull(read(MyResources.FLAG_BOOK_MOREH_SHIUR, 1));	// no /18
	}

	@Test
	public void initReadsTheBookType() {
		MyResources resources = new MyResources();
		assertEquals(0, resources.init());
		// The shipped book's values.
		assertEquals(10, resources.number_of_resources);
		assertEquals(MyResources.FLAG_BOOK_MM_DD | MyResources.FLAG_NEED_HEBREW_SUPPORT, MyResources.book_info_flag);
		assertTrue(resources.isDateDriven);
	}
}
