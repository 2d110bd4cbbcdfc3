/*
 * Holds a package-wide array of two CertHash entries, each an anonymous LazyBytes subclass built
 * from a Latin-1 string literal.
 */
package com.elvatro;

final class VariantTable {
    static final CertHash[] entries = new CertHash[] {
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
