/*
 * Holds a one-element CertHash array whose encoded bytes are built on demand from a Latin-1
 * string.
 */
package com.elvatro;

final class LazyByteHolder {
    static final CertHash[] holders = {
            new LazyBytes(CertHash.latin1Bytes("")) {
            @Override
            protected byte[] computeBytes() {
                return CertHash.latin1Bytes("");
            }
    }};
}
