/*
 * Adapts a servlet response to the ApiResponseBuilder contract. Status setters only record a
 * pending code, while header, length and date calls go straight to the underlying response.
 * Status, character encoding and content type are applied together in writeHeaders, just before a
 * body writer receives the servlet writer or output stream. Once a body has been written, a later
 * write call fails with IllegalStateException.
 */
package com.ds.apollo.crawler.service.v2;

import com.google.common.net.MediaType;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Implementation of {@link ApiResponseBuilder} on top of a {@link HttpServletResponse}.
 */
public class HttpApiResponseBuilder implements ApiResponseBuilder {

    private final HttpServletResponse response;
    /**
     * Pending status, 200 OK by default. It reaches the servlet response only when a body is
     * written, so whichever of ok/badRequest/notFound/internalError runs last before then wins.
     */
    private int statusCode;
    /**
     * Set only after a body writer returns normally. If the writer throws IOException, it is
     * wrapped in ApiException and this flag stays false.
     */
    private boolean done;

    public HttpApiResponseBuilder(HttpServletResponse response) {

        this.response = Objects.requireNonNull(response);
        this.statusCode = HttpServletResponse.SC_OK;
        this.done = false;
    }

    @Override
    public ApiResponseBuilder ok() {

        this.statusCode = HttpServletResponse.SC_OK;

        return this;
    }

    @Override
    public ApiResponseBuilder badRequest() {

        this.statusCode = HttpServletResponse.SC_BAD_REQUEST;

        return this;
    }

    @Override
    public ApiResponseBuilder notFound() {

        this.statusCode = HttpServletResponse.SC_NOT_FOUND;

        return this;
    }

    @Override
    public ApiResponseBuilder internalError() {

        this.statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

        return this;
    }

    @Override
    public ApiResponseBuilder header(String name, String value) {

        this.response.setHeader(name, value);

        return this;
    }

    @Override
    public ApiResponseBuilder contentLength(int length) {

        this.response.setContentLength(length);

        return this;
    }

    @Override
    public ApiResponseBuilder dateHeader(String name, long date) {

        this.response.setDateHeader(name, date);

        return this;
    }

    @Override
    public Optional<String> getHeader(String name) {

        // Reads back from the servlet response, so it sees headers set through header() or
        // dateHeader(); an absent header gives an empty Optional.
        return Optional.ofNullable(this.response.getHeader(name));
    }

    @Override
    public void writeResponseChars(MediaType contentTypeAndCharset, CharsResponseWriter writer) throws ApiException {

        this.writeHeaders(contentTypeAndCharset);

        try {
            writer.write(response.getWriter());
        } catch (IOException e) {
            throw new ApiException(e);
        }

        this.done = true;
    }

    @Override
    public void writeResponseBytes(MediaType contentTypeAndCharset, BytesResponseWriter writer) throws ApiException {

        this.writeHeaders(contentTypeAndCharset);

        try {
            writer.write(response.getOutputStream());
        } catch (IOException e) {
            throw new ApiException(e);
        }

        this.done = true;
    }

    private void writeHeaders(MediaType contentTypeAndCharset) {

        if (this.done)
            throw new IllegalStateException("Response was already written");

        this.response.setStatus(this.statusCode);
        // The encoding is set before the content type. For example, a media type with a UTF-8
        // charset parameter sets encoding UTF-8, then the full media type string, parameter
        // included, as the content type.
        if (contentTypeAndCharset.charset().isPresent())
            this.response.setCharacterEncoding(contentTypeAndCharset.charset().get().toString());
        this.response.setContentType(contentTypeAndCharset.toString());
    }
}
