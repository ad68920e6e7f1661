/*
 * Loads the book-wide header from resource "/0": a little-endian entry count and a flag word whose
 * top byte selects the book type. It then records whether that type is one of the date-driven
 * kinds. init must run before UnCompress or any other reader of the static book_info_flag, which
 * holds the flags for the whole process.
 */
package book;

class MyResources {
	private byte[] _resources;
	public int number_of_resources;
	public boolean isDateDriven;
	
	public static int book_info_flag;

	public static final int FLAG_NEED_HEBREW_SUPPORT = 1;
	public static final int FLAG_NEED_ENGLISH_SUPPORT = 2;
	public static final int FLAG_NEED_HEBREW_VOWELS = 4;
	public static final int FLAG_TREE_VIEW_HEBREW_SUPPORT = 8;
	public static final int FLAG_BOOKS_SIE_EXE__ALLOW_LI_FAKE_BEFORE_LI = 0x10;
	public static final int FLAG_BOOKS_SIE_EXE__NEED_PALM_HREF = 0x20;
	public static final int FLAG_ALLOW_COPY_TEXT = 0x40;
	public static final int FLAG_NEED_PRINT_SUPPORT = 0x80;
	public static final int FLAG_SIE_BOOK = 0x10000;
	public static final int FLAG_HOLIDAY_GUIDE = 0x20000;
	public static final int FLAG_SPLIT_SCREEN = 0x40000;
	public static final int FLAG_BOOK_TYPE_MASK = 0xFF000000;
	public static final int FLAG_BOOK_HAYOM = 0x01000000;
	public static final int FLAG_BOOK_RAMBAM_1 = 0x02000000;
	public static final int FLAG_BOOK_RAMBAM_3 = 0x03000000;
	public static final int FLAG_BOOK_TANYA_MASK = 0x07000000;
	public static final int FLAG_BOOK_TANYA = 0x04000000;
	public static final int FLAG_BOOK_TANYA_REGULAR = (FLAG_BOOK_TANYA | 0x01000000);
	public static final int FLAG_BOOK_TANYA_LEAP = (FLAG_BOOK_TANYA | 0x02000000);
	public static final int FLAG_BOOK_TANYA_RESERVED = (FLAG_BOOK_TANYA | 0x03000000);
	public static final int FLAG_BOOK_TEHILLIM = 0x08000000;
	public static final int FLAG_BOOK_MOREH_SHIUR = 0x09000000;
	public static final int FLAG_BOOK_SEFER_HAMITZVOS = 0x0A000000;
	public static final int FLAG_BOOK_DAILY_CHUMASH = 0x0B000000;
	public static final int FLAG_BOOK_WEEKLY_CHUMASH = 0x0C000000;
	public static final int FLAG_BOOK_MM_DD = 0x0D000000;

    /**
     * Reads four bytes as a little-endian value in int arithmetic, so a top byte of 0x80 or more
     * wraps to a negative int; bytes 01 00 00 00 give 1. offset+3 must lie inside the array.
     */
    public static int readUint32(byte[] bytes, int offset) {
        return (0xff&bytes[offset++])+
               (0xff&bytes[offset++])*256+
               (0xff&bytes[offset++])*65536+
               (0xff&bytes[offset++])*16777216;
    }

	public int init() {
		_resources = util.readFile("/0");
		if (_resources == null)
			return -1;
		number_of_resources = readUint32(_resources, 0);
		// Stored before the count is checked, so the flags stay set even when init returns -2.
		book_info_flag = readUint32(_resources, 4);
		// A negative count means the stored top byte was 0x80 or more (see readUint32).
		if (number_of_resources < 0)
			return -2;
		// Only the top byte names the book; the lower bits are feature flags.
		int book_type = book_info_flag & FLAG_BOOK_TYPE_MASK;
		switch (book_type) {
		case FLAG_BOOK_HAYOM:
		case FLAG_BOOK_RAMBAM_1:
		case FLAG_BOOK_RAMBAM_3:
		case FLAG_BOOK_TANYA:
		case FLAG_BOOK_TANYA_REGULAR:
		case FLAG_BOOK_TANYA_LEAP:
		case FLAG_BOOK_TEHILLIM:
		case FLAG_BOOK_MOREH_SHIUR:
		case FLAG_BOOK_SEFER_HAMITZVOS:
		case FLAG_BOOK_MM_DD:
			isDateDriven=true;
			break;
		default:
			isDateDriven=false;
			break;
		}
		return 0;
	}
}
