/*
 * Turns a 1-based string index into decompressed text. UnCompressStrFromResource maps the index to
 * a resource file "/n" and a block number inside it, using the book type in
 * MyResources.book_info_flag, so MyResources.init must have run. UnCompressStrFromBuf walks that
 * file's blocks to the chosen one, and UnCompressMain expands it into pOut. Moreh Shiur strings
 * are assembled from three pieces taken from separate resource segments. Failures show up as a
 * null return plus a code in the static err.
 */
package book;

public class UnCompress {
	private static final int FLAG_NEED_HEBREW_SUPPORT = 1;
	private static final int FLAG_NEED_ENGLISH_SUPPORT = 2;
	private static final int FLAG_NEED_HEBREW_VOWELS = 4;
	private static final int FLAG_TREE_VIEW_HEBREW_SUPPORT = 8;
	private static final int FLAG_BOOKS_SIE_EXE__ALLOW_LI_FAKE_BEFORE_LI = 0x10;
	private static final int FLAG_BOOKS_SIE_EXE__NEED_PALM_HREF = 0x20;
	private static final int FLAG_ALLOW_COPY_TEXT = 0x40;
	private static final int FLAG_NEED_PRINT_SUPPORT = 0x80;
	private static final int FLAG_SIE_BOOK = 0x10000;
	private static final int FLAG_HOLIDAY_GUIDE = 0x20000;
	private static final int FLAG_BOOK_TYPE_MASK = 0xFF000000;
	private static final int FLAG_BOOK_HAYOM = 0x01000000;
	private static final int FLAG_BOOK_RAMBAM_1 = 0x02000000;
	private static final int FLAG_BOOK_RAMBAM_3 = 0x03000000;
	private static final int FLAG_BOOK_TANYA_MASK = 0xF7000000;
	private static final int FLAG_BOOK_TANYA = 0x04000000;
	private static final int FLAG_BOOK_TANYA_REGULAR = (FLAG_BOOK_TANYA | 0x01000000); 
	private static final int FLAG_BOOK_TANYA_LEAP = (FLAG_BOOK_TANYA | 0x02000000);  
	private static final int FLAG_BOOK_TANYA_RESERVED = (FLAG_BOOK_TANYA | 0x03000000);
	private static final int FLAG_BOOK_TEHILLIM = 0x08000000;
	private static final int FLAG_BOOK_MOREH_SHIUR = 0x09000000;
	
	private static final int UNCOMPRESS_ERR_NO_SUCH_RESOURCE = 1;
	private static final int UNCOMPRESS_ERR_NO_MEMORY = 2;
	private static final int UNCOMPRESS_ERR_INVALID_VALUE = 3;
	private static final int UNCOMPRESS_ERR_NO_HANDLE = 4;
	private static final int UNCOMPRESS_ERR_INCONSISTANT = 5;
	private static final int UNCOMPRESS_ERR_SEEK = 6;
	private static final int UNCOMPRESS_ERR_READ = 7;
	
	private static final int DISP_BITS = 11;
	private static final int COUNT_BITS = 3;

	private static final int TANYA_LESSONS_PER_PART = 11;
	
	/**
	 * Static, so the constructor or a decode on any other instance resets or replaces it.
	 */
	private static int		err = 0;
	private int b_offset;   // offset in buffer
	private int b_len;      // bytes to read
	private int b_RealStrLen;
	private char[] pOut = null;
	 
	
/*  Headers for compresed strings */	
private static final int COMPRESSED_HEADER_ST_LenHigh         = (0);
/**
 * Each block starts with this 4-byte header: compressed length, then decompressed length, both as
 * big-endian 16-bit values.
 */
private static final int COMPRESSED_HEADER_ST_LenLow          = (1);
private static final int COMPRESSED_HEADER_ST_RealStrLenHigh  = (2);
private static final int COMPRESSED_HEADER_ST_RealStrLenLow   = (3);
private static final int COMPRESSED_HEADER_ST_sizeof          = (4);

// Packaging layout of the Moreh Shiur resources.
	static final int MOREH_SHIUR_RESOURCES_IN_1       = (51);
	static final int MOREH_SHIUR_RESOURCES_IN_3       = (17);
	/**
	 * Used as segment offsets: first pieces come from segments 0 to 16, middle pieces start at 17
	 * (MOREH_SHIUR_RESOURCES_IN_3) and last pieces at this sum, 68.
	 */
	static final int MOREH_SHIUR_RESOURCES_IN_1_AND_3 = (MOREH_SHIUR_RESOURCES_IN_1 + MOREH_SHIUR_RESOURCES_IN_3);

// -------------- Configuration for TREE VIEW ---------------------------------
//----------------------------------------------------------------------------
	private static final boolean  TREE_VIEW_HEBREW_SUPPORT = true;
    private static final boolean  TREE_VIEW_ENGLISH_SUPPORT = false;
    private static final boolean  TREE_VIEW_SUPPORT = false;

    private static final int TOC_TREE_ID	= 0 ;
	

	public UnCompress()
	{
		err=0;
		pOut=null;
	}
//======================= Decompression stuff ======================================
//------------------------------------------------------------------------------------
	private int UnCompressMain(byte[] buf)
	{
    int idx_out= 0;
    int len;
    int offset;
    int E;
	int tmpLen;
	int tmpOffset;

     
    if ( 0 == b_RealStrLen || null == buf ) {
    	return UNCOMPRESS_ERR_NO_HANDLE;
    }
    
    pOut = new char[b_RealStrLen + 2]; // allocate mem for out string
    if (null == pOut) {
    	return UNCOMPRESS_ERR_NO_MEMORY;
    }

  
    offset = b_offset;
    len=b_len;
    E=offset+len;
    // Decoding stops when the output is full or the block's b_len input bytes are used up; the
    // length check after the loop catches a short stream.
    while (idx_out < b_RealStrLen && offset < E)
    {
    	int c = (0xff & buf[offset++]);
        // Tokens: 1 to 8 copy that many following bytes literally; 0 and 9 to 127 are one literal
        // char; 192 to 255 emit a space plus c^128; 128 to 191 start a two-byte back-reference.
        if (c>0 && c < 9) { // if that is a copy bytes command
        	for (int i = 0; idx_out < b_RealStrLen; ++i)
        	{
            	if (i >= c)
            		break;
            	pOut[idx_out++] = (char)(0xFF&buf[offset++]);
            }
        }
        else
        {
            if (c<128) { // if that is not a copy command
                pOut[idx_out++] = (char)(0xFF&c);
            } else { // if that is compressed portion
                if (c>=192) {
                    pOut[idx_out++]=' ';
                    if (idx_out < b_RealStrLen)
                    	pOut[idx_out++]= (char)(0xFF&(c^128));
                } else { 
                    // The low 6 bits of c and the top 5 bits of the next byte give a distance up
                    // to 2047, and its low 3 bits plus 3 give a length of 3 to 10. Example: 0x80
                    // 0x2A gives (0x802A>>3)&0x7FF = 5 and 2+3 = 5, so 5 chars are copied from 5
                    // back.
                    tmpLen = (0xFF&buf[offset++]);
                    tmpOffset=(c<<8)+tmpLen;
                    tmpOffset=tmpOffset>>3;
                    tmpOffset &= ((1 << DISP_BITS)-1);
                    tmpLen=tmpLen&0x7;
                    tmpLen += 3;
                    
                    for (int i=0; idx_out < b_RealStrLen; ++i)
                    {
                    	if (i >= tmpLen)
                    		break;
                        // Copying one char at a time lets a distance shorter than the length
                        // repeat freshly written text.
                        pOut[idx_out]=pOut[idx_out-tmpOffset];
                        idx_out++;
                    }
                }
            }
        }
   } // while
	if (idx_out != b_RealStrLen) { // error in string?
		return UnCompress.UNCOMPRESS_ERR_INCONSISTANT;
	}
    pOut[idx_out]=0; // and don't forget to add end of string mark
    
    return 0;
	}

	private void UnCompressStrFromBuf(byte[] dwData,  int offset, int len, int i) {
		int skip = offset;
		if (i < 0 || len <= UnCompress.COMPRESSED_HEADER_ST_sizeof) {
			err = UNCOMPRESS_ERR_INVALID_VALUE;
		}
		// len is the byte count still left from skip; each pass reads a header at skip, and a zero
		// compressed length ends the walk with INVALID_VALUE.
		while (len > UnCompress.COMPRESSED_HEADER_ST_sizeof) {
			b_len = 
			(0xFF&dwData[skip+UnCompress.COMPRESSED_HEADER_ST_LenHigh])*256 + (0xFF&dwData[skip+UnCompress.COMPRESSED_HEADER_ST_LenLow]);
			if (0 == b_len) 
				break;
			// i counts down to the wanted block: with i = 2, blocks 0 and 1 are skipped and block
			// 2 is decoded. An SIE book always decodes the first block reached.
			if ((MyResources.book_info_flag & FLAG_SIE_BOOK) == FLAG_SIE_BOOK || 0 >= i--) {
				  b_offset=skip+UnCompress.COMPRESSED_HEADER_ST_sizeof;
				  b_RealStrLen = (0xFF&dwData[skip+UnCompress.COMPRESSED_HEADER_ST_RealStrLenHigh])*256+(0xFF&dwData[skip+UnCompress.COMPRESSED_HEADER_ST_RealStrLenLow]);
				  err = UnCompressMain(dwData);
					return;
			} else {
				len -= COMPRESSED_HEADER_ST_sizeof + b_len;
				skip += COMPRESSED_HEADER_ST_sizeof + b_len;
			}
		}
		err = UNCOMPRESS_ERR_INVALID_VALUE;
		return;
	}
	
	private void memcpy(char []dest,char [] src,int off, int len) {
		for (int i=0;i<len;i++) { dest[i]=src[off+i]; }
	}
	
	private char[] UnCompressStrFromResourceMorehShiur1( int seg_id, int offset) {
		char[] dest=null;
		byte[] dwData = util.readFile("/"+(seg_id+1));
		if (dwData == null)
			return null;
			
		// Segment files are decoded as their first block, with the length word at byte 0.
		UnCompressStrFromBuf(dwData, UnCompress.COMPRESSED_HEADER_ST_sizeof,
				MyResources.readUint32(dwData,0), 0);
		if (err != 0)
			return null;
			
		char[] src = pOut;
		int i = 0;
		// each entry is a length char followed by its text
		while (offset > 0) {
			i+= (src[i]&0xFF) + 1;
			offset--;
		}
		// i now points at the wanted entry's length char; offset 2 leaves it at (len0+1)+(len1+1).
		int len = src[i];
		dest = new char[len + 1];
		if (dest == null)
			err = UNCOMPRESS_ERR_NO_MEMORY;
		else {
			memcpy(dest,src,i+1,len);
			dest[len]=0;
		}
		return dest;
	}

	private char[] UnCompressStrFromResource_MorehShiur( int idx )
	{
		char[] line_first;
		char[] line_middle;
		char[] line_last;

		idx--;	// convert 1 based to 0 based idx
		if ( idx < 0 || idx >= 1017) {
			err = UNCOMPRESS_ERR_INVALID_VALUE;
			return null;
		}

		// Example: 1-based 400 becomes 399, so the middle piece is entry 19 of segment 19+17 = 36,
		// read from file /37.
		if ( null == (line_middle = UnCompressStrFromResourceMorehShiur1( idx / 20 + MOREH_SHIUR_RESOURCES_IN_3,
						idx % 20 )) )
		{
			return null;
		}
		// Continuing the example, 399 % 339 = 60, so the first piece is entry 0 of segment 3 and
		// the last piece entry 0 of segment 71.
		idx = idx % 339;

		if ( null == (line_first = UnCompressStrFromResourceMorehShiur1( idx / 20 + 0,
				idx % 20 ) ))
		{
			return null;
		}

		if ( null == (line_last = UnCompressStrFromResourceMorehShiur1( idx / 20 + MOREH_SHIUR_RESOURCES_IN_1_AND_3, idx % 20) ))
		{
			return null;
		}

		char[] tmp = CustomField.strcpy_3( line_first, line_middle, line_last );

		if ( null == tmp && err != 0) {
			err = UnCompress.UNCOMPRESS_ERR_NO_MEMORY;
		}

		return tmp;
	}

	public char[] UnCompressStrFromResource(int idx)
	{
		int offset = 0;
		int res = 0;
		int book_type = MyResources.book_info_flag & FLAG_BOOK_TYPE_MASK;
		
        // Moreh Shiur does its own 1-based adjustment, so it is dispatched before the decrement.
        if (book_type == FLAG_BOOK_MOREH_SHIUR) {
            return UnCompressStrFromResource_MorehShiur( idx );
        }

        if (--idx < 0)  // idx is 0 based
            return null;
        
		// Input 65535 selects the table of contents at the start of file /0.
		if (idx == 65534) { // table of content, kept in resource 0
			res = 0;
			offset = 0;
		} else if (book_type == FLAG_BOOK_RAMBAM_1) {
            if (idx == -1) {
                res = offset = 0;
            } else {
                // Fifteen strings per file from /1 on: input 20 becomes 19, giving file /2 and
                // block 4.
                res = (1 + idx / 15);
                offset = (idx % 15);
            }        
        } else if (book_type == FLAG_BOOK_RAMBAM_3) {
            if (idx == -1) {
                res = offset = 0;
            } else {
                res = (1 + idx / 5);
                offset=(idx % 5);
            }        
        } else if (book_type == FLAG_BOOK_HAYOM) {
            // The high byte of the 0-based index is the file and the low byte the block: input
            // 0x0203 gives file /2, block 2. File /0 is read with the same header skip as the
            // table of contents.
            res = (idx>>8)&0xff;
            offset = idx&0xff;
            if (res==0) {
                idx=65534; 
                    }
        } else if ( (book_type != 0) && 
                     ( (book_type & ~FLAG_BOOK_TANYA_MASK) == 0 ) )
            {
            // Reached for a nonzero type byte with bit 0x08 clear under this class's
            // FLAG_BOOK_TANYA_MASK; among the defined types not handled above, that means only the
            // Tanya values 0x04 to 0x07.
            if (idx==-1) {
                res=0;
                offset=0;
            }
            else {
                boolean isLeap = ((idx & 0x1000) != 0);
                if ((MyResources.book_info_flag&FLAG_NEED_HEBREW_SUPPORT)==FLAG_NEED_HEBREW_SUPPORT) {
                    res = ((idx>>8)&0xf);                // Get PART number
                    if (isLeap && book_type == FLAG_BOOK_TANYA) res += 12;
                    offset = (idx&0xff);                // Get PAGE Num 
                } else {
                    // Without Hebrew support each part spans three files of 11 pages: 0-based
                    // 0x0215 (part 2, page 21) gives 4, then file 4 + 21/11 = 5 and block 21%11 =
                    // 10. With Hebrew support, the part is the file and the page the block.
                    res = ((idx>>8)&0xf);
                    res = (res-1)*3+1;
                    if (isLeap && book_type == FLAG_BOOK_TANYA) res += 36;
                    offset = idx&0xff;
                    res = res + offset/TANYA_LESSONS_PER_PART;
                    offset = offset%TANYA_LESSONS_PER_PART;
                }
            }            
        } else if (((MyResources.book_info_flag & FLAG_HOLIDAY_GUIDE) == FLAG_HOLIDAY_GUIDE)
                || ((MyResources.book_info_flag & FLAG_SIE_BOOK) == FLAG_SIE_BOOK)) {
            res = idx + 1;
            offset = 0;
        } else {                
            // Thirty strings per file: input 31 becomes 30, giving file /2, block 0.
            res = 1+idx/30;
            offset = idx%30;
        }
        
		byte[] dwData = util.readFile("/"+res);
		if ( dwData == null ) {
			return null;
		}

		int pos = 0;
		// In /0 the block table follows the count and flag words that MyResources.init reads.
		if (idx == 65534) {
			pos = 8; // skip the 8-byte header
		}
		int len = MyResources.readUint32(dwData,pos); 
		pos += UnCompress.COMPRESSED_HEADER_ST_sizeof;
		UnCompressStrFromBuf(dwData, pos, len, offset);
		// Each successful decode allocates a fresh pOut, so an array returned earlier is not
		// overwritten by later calls.
		return err==0 ? pOut : null;
	}
}
