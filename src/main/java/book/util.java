/*
 * Helpers for reading a bundled resource whole into bytes and for zeroing a char buffer.
 */
package book;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class util {
	// the whole resource ("/0", "/1", ...), or null when there is none
	static byte[] readFile(String name) {
		InputStream in = util.class.getResourceAsStream(name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			// Stops when read returns -1 at the end of the stream; an IOException gives null
			// rather than partial data.
			for (int n; (n = in.read(buf, 0, buf.length)) > 0; )
				out.write(buf, 0, n);
			in.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	static void bzero(char[] buf, int len) {
		for (int i = 0; i < len; i++)
			buf[i] = 0;
	}
}
