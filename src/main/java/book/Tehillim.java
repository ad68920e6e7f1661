/*
 * Builds the text for a daily Tehillim lesson. A lesson code becomes a zero-terminated list of
 * psalm resource ids, with three extra ids in Elul and early Tishrei. Each id is decompressed
 * through UnCompress, one randomly chosen lezchus_list entry is appended, and all of it is merged
 * into one custom-field buffer. lesson_count and list carry state between the steps, so
 * tehillim_get_list must run before list is sized and before my_strdup_CustomFldBufferList reads
 * it.
 */
package book;

import java.util.Random;

public class Tehillim {
	private static final int		CustomFldStr_flag		= 0;
	private static final int		CustomFldStr_indent		= 1;
	private static final int		CustomFldStr_str		= 2;
	private static final int		CustomFldStr_sizeof		= 3;

	private static final char CUSTOM_FIELD_LINES_FONT_HEBREW		= 0x0010;
	private static final char CUSTOM_FIELD_LINES_ALIGN_LEFT		= 0x0000;
	private static final char CUSTOM_FIELD_LINES_END_OF_PARAGRAPH	= 0x0080;

	// Lesson Ids: calc:
	//   x = Lesson & ~LESSON_IS_x
	//   day = x - 1
    
    public static final int LESSON_IS_DAY		= 256;
    public static final int LESSON_IS_ELUL		= 512;
    public static final int LESSON_IS_TISHREI	= 1024;
    public static final int LESSON_IS_x = LESSON_IS_DAY | LESSON_IS_ELUL | LESSON_IS_TISHREI;

	private static final int		DAYS_COUNT				= 30;
	
    public static final int	DAY_29_AND_30				= 32;

	private static final int		LEZCHUS_COUNT			= 12;

	private static final int		RESOURCES_FOR_AD		= 1;

	private static final char [][] lezchus_list = {
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
		"".toCharArray(),
	};
    /**
     * Day boundaries: entry k-1 is the first psalm of day k and entry k the first of the next day,
     * so day 1 is psalms 1 to 9. The last two entries, 141 and 152, make day 32 (DAY_29_AND_30)
     * cover psalms 141 to 151.
     */
    private static final int[] tehillim_numbers = {
    	1, 10, 18, 23, 29, 35, 39, 44, 49, 55, 60, 66, 69, 72, 77, 79, 83, 88, 90, 97, 104, 106, 108, 113, 119, 120, 121,
    	136, 141, 146, 152, 141, 152
    };

	private int lesson_count;
	private char[][] list;

	private static final int UNCOMPRESS_ERR_NO_SUCH_RESOURCE = 1;
	private static final int UNCOMPRESS_ERR_NO_MEMORY = 2;
	private static final int UNCOMPRESS_ERR_INVALID_VALUE = 3;
	private static final int UNCOMPRESS_ERR_NO_HANDLE = 4;
	private static final int UNCOMPRESS_ERR_INCONSISTANT = 5;
	private static final int UNCOMPRESS_ERR_SEEK = 6;
	private static final int UNCOMPRESS_ERR_READ = 7;
	private int err;

    // INPUT: curr_lesson Id has only lesson bits (LESSON_IS_ELUL, LESSON_IS_TISHREI).
    // Add 3 extra tehillim to the list, if Elul or Tishrei.
	private int[] tehillim_get_list_elul( int curr_lesson, int[] ids) {
		int	new_curr_lesson = curr_lesson & ~LESSON_IS_x;
		if ( (0 != (curr_lesson & LESSON_IS_TISHREI)) && (new_curr_lesson < 10) ) {
			new_curr_lesson += DAYS_COUNT - 1;    // continue early Tishrei days after the end of Elul
		} else if ( 0 == (curr_lesson & LESSON_IS_ELUL)) {
			// Codes with neither month bit, and Tishrei codes from day 10 on without the Elul bit,
			// keep the list unchanged.
			return ids;
		} else {
			if ( new_curr_lesson == DAY_29_AND_30 ) {
				new_curr_lesson = (DAYS_COUNT - 1);
			}
		}

		// Day d gives ids 3d-2 to 3d, so Elul 1 adds 1, 2, 3; Tishrei 1 becomes day 30 and adds
		// 88, 89, 90, and Tishrei 9 adds 112 to 114.
		int id = (new_curr_lesson - 1)*3 + 1;
		int new_total = this.lesson_count + 3;	// +3 for the extra tehillim

		int[] tmp_lesson_list;
		if ( null == (tmp_lesson_list = new int[new_total +1]) ) {	// +1 for finisher
			return ids;
		}
		// lesson_count now includes the three added ids, which the caller relies on when sizing
		// list.
		lesson_count = new_total;
		new_total -= 3;	// copy only the original list

		int idx = 0;
		for (; idx < new_total; ++idx) {
			tmp_lesson_list[idx] = ids[idx];
		}
		for (int j = 0; j < 3; ++j) {
			tmp_lesson_list[idx++] = id++;
		}
		tmp_lesson_list[idx] = 0;		// Add final Finisher
		return tmp_lesson_list;
	}

	// tehillim_get_list: build the zero terminated list of tehillim ids for a lesson.
	// code can have Kind of lesson coded in the LESSON_IS_x bits.
	private int[]	tehillim_get_list(int code) {
		int first;
		int lesson = code & ~LESSON_IS_x;

		// lesson must be 1 to 32 for both table reads to stay in bounds; lesson 25 reads 119 and
		// 120 and yields the single id 119.
		first = tehillim_numbers[lesson - 1];
		lesson_count = tehillim_numbers[lesson + 1 - 1] - first;
		int[] tmp_lesson_list;
		if ( null != (tmp_lesson_list = new int[lesson_count +1]) ) {
			for (int idx = 0; first < tehillim_numbers[lesson +1 -1]; ++first, ++idx) {
				tmp_lesson_list[idx] = first;
			}
			tmp_lesson_list[lesson_count] = 0;		// Add final Finisher
			tmp_lesson_list = tehillim_get_list_elul( code, tmp_lesson_list );
		}
		return tmp_lesson_list;
	}

	private char[] my_strdup_CustomFldBufferList()
	{
	    int i;
	    char[] rc;
	    int len;
	    int lesson_count = this.lesson_count;

	    // The buffer size is the sum of each entry's CustomField.StrLen up to the null slot, plus
	    // one.
	    for (len = 1, i = 0; (list[i]) != null; len += CustomField.StrLen(list[i++], 0))
	        ;

	    if (null == (rc = new char[len])) {
	        return null;
	    } 
	    util.bzero(rc, len);

		for (len = 0, i = 0; (list[i]) != null; ++i) {
		    int tmp_len = len;
	        // The value copy returns becomes the start position of the next entry, so entries lie
	        // back to back in rc.
	        len = CustomField.copy( rc, len, (list[i]));
			if ( --lesson_count >= 1) {	// mark the first lesson_count - 1 entries as paragraph ends
				rc[tmp_len + CustomFldStr_flag] |= CUSTOM_FIELD_LINES_END_OF_PARAGRAPH;	
			}
	    }
	    return rc;
	}

	public char[] UnCompressStrFromResourceWithAd(final UnCompress pUn,
			final int lesson) {
		int i;
		int[] lessons;

		if ((lesson & LESSON_IS_DAY) == 0 ) {
			return pUn.UnCompressStrFromResource(lesson);
		}

		if ( null == (lessons = tehillim_get_list(lesson)) ) {
			this.err = UNCOMPRESS_ERR_NO_MEMORY;
			return null;
		}

		// Slots hold lesson_count decompressed psalms, one lezchus entry and the null terminator
		// that my_strdup_CustomFldBufferList scans for.
		if ( null == (this.list = new char[lesson_count + 1 + 1][]) ) {
			this.err = UNCOMPRESS_ERR_NO_MEMORY;
			return null;
		}

		for (i = 0; 0 != (lessons[i]); ++i) {
			if (null == (this.list[i] = pUn.UnCompressStrFromResource(lessons[i]))) {
				this.err = UNCOMPRESS_ERR_NO_MEMORY;
				return null;
			}
		}

		// Clearing the sign bit keeps the remainder in 0 to LEZCHUS_COUNT-1.
		int lezchus_i = (((new Random()).nextInt() & 0x7fffffff) % LEZCHUS_COUNT );

		this.list[i++] = lezchus_list[lezchus_i];
		this.list[i] = null;
	
		char[] tmplist = my_strdup_CustomFldBufferList();

		this.err = (tmplist == null) ? UNCOMPRESS_ERR_NO_MEMORY : 0;

	    return tmplist;
	}	
}
