/*
 * Stream helpers for null-tolerant closing that swallows IOException, and for a buffered copy that
 * leaves both streams open.
 */
package com.elvatro;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	public static void closeQuietly(InputStream stream) {
		closeQuietly((Closeable) stream);
	}
	
	public static void closeQuietly(OutputStream stream) {
		closeQuietly((Closeable) stream);
	}
	
	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			// Ignore
		}
	}
	
	/**
	 * Returns -1 when more than Integer.MAX_VALUE bytes were copied, though all data is still
	 * written; for example, a 3 GB copy returns -1.
	 */
	public static int copy(InputStream is, OutputStream os, byte[] buffer) throws IOException {
		long count = copyLong(is, os, buffer);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
    }
	
	private static long copyLong(InputStream is, OutputStream os, byte[] buffer) throws IOException {
		long count = 0;
		int n = 0;
		
		// Reads until end of stream. The buffer must be non-empty, because a zero-length read
		// returns 0 and the loop would never end.
		while (-1 != (n = is.read(buffer))) {
			os.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
