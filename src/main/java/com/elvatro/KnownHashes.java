/*
 * Fixed table of known hash values, each an anonymous LazyBytes subclass supplying its bytes
 * through computeBytes.
 */
package com.elvatro;

final class KnownHashes {
	
	static final CertHash[] hashes = new CertHash[] {
		new LazyBytes(CertHash.latin1Bytes("")) {
			@Override
			protected byte[] computeBytes() { return CertHash.latin1Bytes(""); }
		},
		new LazyBytes(CertHash.latin1Bytes("")) {
			@Override
			protected byte[] computeBytes() { return CertHash.latin1Bytes(""); }
		}
	};
	
}
