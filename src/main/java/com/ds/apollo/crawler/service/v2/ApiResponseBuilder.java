/*
 * Status and header calls return the builder so they chain before one of the two write methods,
 * which take the content type with its charset and give the body stream to a callback.
 */
package com.ds.apollo.crawler.service.v2;

import com.google.common.net.MediaType;

import java.util.Optional;

/**
 * Builds an API response: status and headers first, then the body, written once.
 */
public interface ApiResponseBuilder {

    ApiResponseBuilder ok();

    ApiResponseBuilder badRequest();

    ApiResponseBuilder notFound();

    ApiResponseBuilder internalError();

    ApiResponseBuilder header(String name, String value);

    ApiResponseBuilder contentLength(int length);

    ApiResponseBuilder dateHeader(String name, long date);

    /**
     * Empty when no header of that name is held.
     */
    Optional<String> getHeader(String name);

    void writeResponseChars(MediaType contentTypeAndCharset, CharsResponseWriter writer) throws ApiException;

    void writeResponseBytes(MediaType contentTypeAndCharset, BytesResponseWriter writer) throws ApiException;
}
