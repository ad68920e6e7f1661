/*
 * Starts the MIDlet once in a headless MicroEmulator and polls up to 50 times, 100 ms apart, for
 * its Reader screen, after reading mainApp's private lesson table by reflection. The tests check
 * the date lookup, scrolling, saving the top line, the error for a missing book and line layout.
 * Some use the started screen; others use Readers built directly.
 */
package book;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ReaderTest {
	private static int[][] lessons;
	private static Reader started;

	@BeforeClass
	public static void startTheMIDlet() throws Exception {
		java.lang.reflect.Field table = mainApp.class.getDeclaredField("MM_DD_LESSONS_ID_LIST");
		table.setAccessible(true);
		lessons = (int[][]) table.get(null);
		Headless.main(new String[] {"--usesystemclassloader", "book.mainApp"});
		for (int i = 0; i < 50 && started == null; i++, Thread.sleep(100))
			started = (Reader) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	private static Reader newReader() {
		// Display and midlet are null here; of the members these tests call, only commandAction
		// uses the midlet.
		return new Reader("Sicha Yomis - 5770 (heb)", null, lessons, null, null);
	}

	@Test
	public void startShowsTodaysLesson() {
		Calendar now = Calendar.getInstance();
		int lesson = Reader.lessonOf(lessons, MyResources.FLAG_BOOK_MM_DD,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		assertNull(started.error);
		assertEquals(lesson, started.lesson);
		started.field.layout(Font.getDefaultFont(), started.getWidth());
		String first = (String) started.field.lines.elementAt(0);
		// The shipped placeholder text names its lesson number followed by a period.
		assertTrue(first, first.indexOf("\u05e9\u05d9\u05e2\u05d5\u05e8 " + lesson + ".") > 0);
	}

	@Test
	public void picksTheCellOfTheHebrewDate() {
		// Each cell holds row * 100 + day, so 1230 reads as row 12 (Kislev), day 30.
		int[][] cells = new int[13][30];
		for (int row = 0; row < 13; row++)
			for (int day = 1; day <= 30; day++)
				cells[row][day - 1] = row * 100 + day;
		int mm_dd = MyResources.FLAG_BOOK_MM_DD;
		assertEquals(1230, Reader.lessonOf(cells, mm_dd, 2026, 12, 10));	// 30 Kislev 5787
		assertEquals(1, Reader.lessonOf(cells, mm_dd, 2026, 12, 11));	// 1 Tevet, after 30 Kislev
		assertEquals(201, Reader.lessonOf(cells, mm_dd, 2024, 2, 10));	// 1 Adar I 5784
		assertEquals(314, Reader.lessonOf(cells, mm_dd, 2024, 3, 24));	// 14 Adar II 5784
		assertEquals(314, Reader.lessonOf(cells, mm_dd, 2025, 3, 14));	// 14 Adar 5785, a common year
		assertEquals(415, Reader.lessonOf(cells, mm_dd, 2025, 4, 13));	// 15 Nissan
		assertEquals(929, Reader.lessonOf(cells, mm_dd, 2025, 9, 22));	// 29 Elul 5785
		assertEquals(1001, Reader.lessonOf(cells, mm_dd, 2025, 9, 23));	// 1 Tishrei 5786
		assertEquals(601, Reader.lessonOf(cells, mm_dd, 2010, 5, 14));	// 1 Sivan 5770
		assertArrayEquals(new int[] {0, 29, 29}, Reader.hebrewDate(2027, 1, 8));	// 29 Tevet, a 29-day month
	}

	@Test
	public void keysScrollByALine() {
		Reader r = newReader();
		r.top = 0;
		r.keyPressed(r.getKeyCode(Canvas.UP));
		assertEquals(0, r.top);
		r.keyPressed(r.getKeyCode(Canvas.DOWN));
		assertEquals(1, r.top);
		r.keyPressed(r.getKeyCode(Canvas.UP));
		assertEquals(0, r.top);
		for (int i = 0; i < 100; i++)
			r.keyPressed(r.getKeyCode(Canvas.DOWN));
		// After 100 DOWN presses, top stops at last, where the remaining lines exactly fill the
		// screen.
		assertEquals(r.field.lines.size(), r.top + r.getHeight() / Font.getDefaultFont().getHeight());
	}

	@Test
	public void exitKeepsTheLineOfTheLesson() {
		started.top = 2;
		// The assertion that follows expects Exit to have saved started's lesson with top 2.
		started.commandAction(null, started);	// Exit
		assertEquals(2, newReader().top);
		Reader other = newReader();
		// Saving under a different lesson makes loadTop in the next Reader ignore the record.
		other.lesson++;
		other.savePrefs();
		assertEquals(0, newReader().top);
	}

	@Test
	public void bookErrorIsShown() throws Exception {
		URL classes = mainApp.class.getProtectionDomain().getCodeSource().getLocation();
		// Defines the book classes itself, so they get their own statics, and hides resource "0",
		// so the constructor's MyResources.init fails with -1.
		ClassLoader noBook = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.startsWith("book.") ? findClass(name) : super.loadClass(name, resolve);
			}

			public URL getResource(String name) {
				return name.equals("0") ? null : super.getResource(name);
			}
		};
		Class reader = noBook.loadClass("book.Reader");
		Object r = reader.getConstructors()[0].newInstance("t", null, lessons, null, null);
		java.lang.reflect.Field error = reader.getDeclaredField("error");
		error.setAccessible(true);
		assertEquals("Book error -1", error.get(r));
	}

	@Test
	public void layoutWrapsAndShowsHebrew() {
		String words = "one two three four five six seven eight nine ten eleven twelve thirteen";
		char[] hebrew = new char[27];
		for (int i = 0; i < hebrew.length; i++)
			hebrew[i] = (char) (0xE0 + i);
		// Two strings: first flag 0, indent 0 and the words; then flag 0x90 (Hebrew font plus end
		// of paragraph), indent 0 and chars 0xE0..0xFA; the final 0 ends the text.
		String text = "\0\0" + words + "\0\u0090\0" + new String(hebrew) + "\0\0";
		CustomField field = new CustomField(text.toCharArray());
		Font font = Font.getDefaultFont();
		int lines = field.layout(font, 100);
		StringBuffer joined = new StringBuffer();
		// The last two lines are the Hebrew line and the blank end-of-paragraph line.
		for (int i = 0; i < lines - 2; i++) {
			String line = (String) field.lines.elementAt(i);
			assertTrue(line, font.stringWidth(line) <= 100);
			joined.append(i == 0 ? "" : " ").append(line);
		}
		assertTrue(lines > 3);
		// Joining the wrapped lines with single spaces gives back the words, so each break drops
		// only one space.
		assertEquals(words, joined.toString());
		String line = (String) field.lines.elementAt(lines - 2);
		// The Hebrew has no spaces, so it stays one line whatever its width; it starts with RLM,
		// 0xE0 maps to U+05D0, and char 27 is 0xFA mapped to U+05EA.
		assertEquals("\u200F\u05d0", line.substring(0, 2));
		assertEquals('\u05ea', line.charAt(27));
		// A Hebrew line is right-aligned: x is width minus indent minus the line's width.
		assertEquals(100, ((Integer) field.xs.elementAt(lines - 2)).intValue() + font.stringWidth(line));
		assertEquals("", field.lines.elementAt(lines - 1));
	}
}
