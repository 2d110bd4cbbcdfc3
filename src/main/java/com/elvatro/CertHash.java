/*
 * Base for 25-byte values whose hash is cached at construction, while equality compares the bytes
 * each subclass encodes.
 */
package com.elvatro;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertHash {
	
	private int hash;
	
	protected CertHash(byte[] bytes) {
		Checks.checkArgument(bytes.length == 25, "cert hash data has incorrect length");
		// Subclasses must encode these same bytes, or equal objects could hash differently.
		this.hash = Arrays.hashCode(bytes);
	}
	
	protected static byte[] latin1Bytes(String string) {
		try {
			// Every JVM supports ISO-8859-1, so the catch cannot fire.
			return string.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
	}
	
	abstract byte[] getEncoded();
	
	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof CertHash
			? Arrays.equals(getEncoded(), ((CertHash) o).getEncoded())
			: false;
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
}
