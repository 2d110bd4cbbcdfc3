/*
 * Wraps an HTTP entity so that reading its content yields the gunzipped bytes.
 */
package com.elvatro;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipHttpEntity extends HttpEntityWrapper {
    public GzipHttpEntity(HttpEntity wrapped) {
        super(wrapped);
    }
 
    @Override
    public InputStream getContent() throws IOException {
        // Each call opens a new GZIPInputStream, which reads the gzip header at once and throws
        // IOException if the body is not gzip.
        return new GZIPInputStream(wrappedEntity.getContent());
    }
}
