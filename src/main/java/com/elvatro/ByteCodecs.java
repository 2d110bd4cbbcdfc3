/*
 * Holds a static array of two CertHash values, each an anonymous LazyBytes subclass.
 */
package com.elvatro;

final class ByteCodecs {
    static final CertHash[] variants = new CertHash[]{
            new LazyBytes(CertHash.latin1Bytes("")) {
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
