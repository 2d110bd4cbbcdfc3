/*
 * Holds a one-element CertHash array whose encoded bytes come lazily from a Latin-1 string via
 * computeBytes.
 */
package com.elvatro;

final class LazyByteHolderAlt {
    static final CertHash[] holders = {
            new LazyBytes(CertHash.latin1Bytes("")) {
                @Override
                protected byte[] computeBytes() {
                    return CertHash.latin1Bytes("");
                }
            }};
}
