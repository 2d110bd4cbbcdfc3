/*
 * Keeps a fixed two-entry table of CertHash providers, each an anonymous LazyBytes built from
 * Latin-1 string bytes.
 */
package com.elvatro;

final class KeyTable2 {

	static final CertHash[] providers = {
		new LazyBytes(CertHash.latin1Bytes("")) {
			// Supplies the lazily computed bytes by encoding the same string literal passed to the
			// constructor.
			@Override
			protected byte[] computeBytes() {
				return CertHash.latin1Bytes("");
			}
		},
		new LazyBytes(CertHash.latin1Bytes("")) {
			@Override
			protected byte[] computeBytes() {
				return CertHash.latin1Bytes("");
			}
		}

	};

}
