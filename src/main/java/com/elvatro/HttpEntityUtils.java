/*
 * Closes an HTTP entity's content stream so the underlying connection can be released.
 */
package com.elvatro;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class HttpEntityUtils {
    /**
     * Any IOException from closing is discarded.
     */
    public static void consumeQuietly(final HttpEntity entity) {
        try {
            closeContent(entity);
        } catch (final IOException ex) {
        }
    }
 
    public static void closeContent(final HttpEntity entity) throws IOException {
        // Null or non-streaming entities hold no open stream, so they are left alone.
        if (entity != null && entity.isStreaming()) {
            final InputStream input = entity.getContent();
            if (input != null) {
                input.close();
            }
        }
    }
}
