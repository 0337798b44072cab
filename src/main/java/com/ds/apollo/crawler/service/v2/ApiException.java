package com.ds.apollo.crawler.service.v2;

/**
 * A response could not be written.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only wraps a cause; the exception message is the cause's toString().
     */
    public ApiException(Throwable cause) {
        super(cause);
    }
}
