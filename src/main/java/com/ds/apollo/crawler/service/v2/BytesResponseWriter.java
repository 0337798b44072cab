package com.ds.apollo.crawler.service.v2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a binary response body.
 */
@FunctionalInterface
public interface BytesResponseWriter {

    /**
     * Called with the response body stream; may throw IOException while writing.
     */
    void write(OutputStream outputStream) throws IOException;
}
