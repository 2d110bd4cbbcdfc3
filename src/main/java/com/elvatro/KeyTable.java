/*
 * Holds a fixed, package-private table of two CertHash entries, each an anonymous LazyBytes
 * subclass given Latin-1 bytes at construction.
 */
package com.elvatro;

final class KeyTable {

    // Entries whose bytes are produced on demand by computeBytes().
    static final CertHash[] entries = new CertHash[]{
            new LazyBytes(CertHash.latin1Bytes("")) {
                @Override
                protected byte[] computeBytes() {
                    // Repeats the constructor's latin1Bytes call with the same literal, so
                    // computed bytes come from the same source as the initial ones.
                    return CertHash.latin1Bytes("");

                }
            },
            new LazyBytes(CertHash.latin1Bytes("")) {
                @Override
                protected byte[] computeBytes() {
                    // Mirrors the first entry.
                    return CertHash.latin1Bytes("");

                }
            }

    };
}
