/*
 * Shows one lesson of the book on a canvas. The constructor loads the book with MyResources and
 * picks a lesson: today's, from the Hebrew date of the device clock, or the table of contents when
 * the book is not date-driven. It then unpacks that lesson's text and restores the saved scroll
 * line. paint and keyPressed both lay the text out at the canvas width through CustomField, and
 * top is the state they share. A failure leaves field null and error set, which paint shows in
 * place of the text and keyPressed treats as nothing to scroll.
 */
package book;

import java.util.Calendar;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;

// The main screen: today's lesson, scrolled by the game keys UP and DOWN.
public class Reader extends Canvas implements CommandListener {
	private static final int TOC_ID = 65535;	// the table of contents
	/**
	 * lessonOf marks these two table rows with the Elul and Tishrei flags for a Tehillim book, and
	 * hebrewDate starts its month walk at ROW_TISHREI.
	 */
	private static final int ROW_ELUL = 9;
	private static final int ROW_TISHREI = 10;
	private static final String PREFS = "prefs";

	private final mainApp midlet;
	private final Font font = Font.getDefaultFont();
	CustomField field;
	String error;
	int lesson;
	int top;	// the first line shown

	public Reader(String title, String ad, int[][] lessons, Display display, mainApp midlet) {
		this.midlet = midlet;
		setTitle(title);
		if (ad != null)
			setTicker(new Ticker(ad));
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);

		MyResources resources = new MyResources();
		int rc = resources.init();
		if (rc < 0) {
			error = "Book error " + rc;
			return;
		}
		int book_type = MyResources.book_info_flag & MyResources.FLAG_BOOK_TYPE_MASK;
		Calendar now = Calendar.getInstance();
		lesson = resources.isDateDriven ? lessonOf(lessons, book_type, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)) : TOC_ID;
		char[] text = (book_type == MyResources.FLAG_BOOK_TEHILLIM)
				? new Tehillim().UnCompressStrFromResourceWithAd(new UnCompress(), lesson)
				: new UnCompress().UnCompressStrFromResource(lesson);
		if (text == null) {
			error = "Lesson " + lesson + " not found";
			return;
		}
		field = new CustomField(text);
		// Must run after lesson is set, because loadTop only restores a line that was saved for
		// this same lesson.
		top = loadTop();
	}

	// the lesson of a Gregorian day (month 1..12): lessons[row][day - 1], or a Tehillim book's day code
	static int lessonOf(int[][] lessons, int book_type, int year, int month, int day) {
		int[] date = hebrewDate(year, month, day);
		if (book_type != MyResources.FLAG_BOOK_TEHILLIM)
			return lessons[date[0]][date[1] - 1];
		// In a 29-day month, day 29 gets DAY_29_AND_30, so that day reads the portion of both days
		// 29 and 30.
		int code = Tehillim.LESSON_IS_DAY | ((date[1] == 29 && date[2] == 29) ? Tehillim.DAY_29_AND_30 : date[1]);
		if (date[0] == ROW_ELUL)
			code |= Tehillim.LESSON_IS_ELUL;
		if (date[0] == ROW_TISHREI)
			code |= Tehillim.LESSON_IS_TISHREI;
		return code;
	}

	// {row of the lessons table (0 Tevet .. 3 Adar II, 4 Nissan .. 12 Kislev), day of month, days in month}
	static int[] hebrewDate(int year, int month, int day) {
		boolean leapGregorian = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
		// Counts days with 1 January of year 1 as day 1; for example, 1 March of a common year
		// adds (367*3-362)/12 - 2 = 59, the days of January and February.
		int fixed = 365 * (year - 1) + (year - 1) / 4 - (year - 1) / 100 + (year - 1) / 400
				+ (367 * month - 362) / 12 + (month <= 2 ? 0 : leapGregorian ? -1 : -2) + day;
		int hyear = year + 3761;
		int start = newYear(hyear);
		if (fixed < start)
			start = newYear(--hyear);
		int days = fixed - start;
		int length = newYear(hyear + 1) - start;
		// Month lengths by row: a year length ending in 5 (355 or 385) gives Cheshvan 30 days, and
		// one ending in 3 (353 or 383) gives Kislev 29.
		int[] monthDays = {29, 30, 30, 29, 30, 29, 30, 29, 30, 29, 30,
				(length % 10 == 5) ? 30 : 29, (length % 10 == 3) ? 29 : 30};
		int row = ROW_TISHREI;
		// Walks months from Tishrei and wraps Kislev (row 12) to Tevet (row 0); on 1 Tishrei, days
		// stays 0 and the result is {10, 1, 30}.
		while (days >= monthDays[row]) {
			days -= monthDays[row];
			row = (row + 1) % 13;
			if (row == 2 && !isLeap(hyear))
				row = 3;	// a common year's one Adar
		}
		return new int[] {row, days + 1, monthDays[row]};
	}

	private static boolean isLeap(int hyear) {
		return (7 * hyear + 1) % 19 < 7;
	}

	// the day (counted as fixed days from 1 January of year 1) of 1 Tishrei of a Hebrew year
	private static int newYear(int hyear) {
		// Months elapsed before the year: 235 for each full 19-year cycle, 12 for each earlier
		// year of the cycle, plus that cycle's leap months so far.
		int months = 235 * ((hyear - 1) / 19) + 12 * ((hyear - 1) % 19) + (7 * ((hyear - 1) % 19) + 1) / 19;
		int parts = 204 + 793 * (months % 1080);
		int hours = 5 + 12 * months + 793 * (months / 1080) + parts / 1080;
		int day = 1 + 29 * months + hours / 24;
		parts = 1080 * (hours % 24) + parts % 1080;
		// Moves the day on when the new moon falls at or past these parts limits; the next test
		// then moves it off the day % 7 values 0, 3 and 5.
		if (parts >= 19440 || (day % 7 == 2 && parts >= 9924 && !isLeap(hyear))
				|| (day % 7 == 1 && parts >= 16789 && isLeap(hyear - 1)))
			day++;
		if (day % 7 == 0 || day % 7 == 3 || day % 7 == 5)
			day++;
		return day - 1373428;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		if (error != null) {
			g.setFont(font);
			g.drawString(error, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		field.layout(font, getWidth());
		field.paint(g, font, top, getHeight());
	}

	protected void keyPressed(int keyCode) {
		if (field == null)
			return;
		int action = getGameAction(keyCode);
		// The highest top that still fills the screen: for example, 40 lines with 10 fitting gives
		// 30.
		int last = field.layout(font, getWidth()) - getHeight() / font.getHeight();
		if (action == UP && top > 0)
			top--;
		else if (action == DOWN && top < last)
			top++;
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		midlet.exit();
	}

	// keeps the lesson and its top line for the next start
	void savePrefs() {
		// Stored as the text "lesson top", for example "35 2", in record 1 of the prefs store; the
		// first save adds that record, and any store failure is ignored.
		byte[] b = (lesson + " " + top).getBytes();
		try {
			RecordStore rs = RecordStore.openRecordStore(PREFS, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// the saved top line, where it was saved on this lesson
	private int loadTop() {
		try {
			RecordStore rs = RecordStore.openRecordStore(PREFS, true);
			String s = (rs.getNumRecords() == 0) ? "" : new String(rs.getRecord(1));
			rs.closeRecordStore();
			int sp = s.indexOf(' ');
			// A record saved for another lesson, or one that does not parse, leaves top at 0.
			if (sp > 0 && Integer.parseInt(s.substring(0, sp)) == lesson)
				return Integer.parseInt(s.substring(sp + 1));
		} catch (Exception e) {
		}
		return 0;
	}
}
