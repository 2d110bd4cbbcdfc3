/*
 * CertHash whose getEncoded result comes from the subclass's computeBytes and is cached only
 * weakly, so it is recomputed after the garbage collector clears it.
 */
package com.elvatro;

import java.lang.ref.WeakReference;

abstract class LazyBytes extends CertHash {

    private WeakReference<byte[]> cachedBytes = emptyRef;
    /**
     * A shared reference to null, so the first getEncoded call always computes.
     */
    private static final WeakReference<byte[]> emptyRef = new WeakReference<byte[]>(null);

    LazyBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    byte[] getEncoded() {
        // The lock spans both the check and the compute, so threads never compute at the same
        // time.
        synchronized (this) {
            byte[] bytes = cachedBytes.get();
            if(bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<byte[]>(bytes);
            }
            return bytes;
        }
    }

    protected abstract byte[] computeBytes();

}
