package com.ds.apollo.crawler.service.v2;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a text response body.
 */
@FunctionalInterface
public interface CharsResponseWriter {

    /**
     * Called with the response body writer; may throw IOException while writing.
     */
    void write(Writer writer) throws IOException;
}
