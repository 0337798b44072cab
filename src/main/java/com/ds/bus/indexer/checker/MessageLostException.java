package com.ds.bus.indexer.checker;

/**
 * Raised when the message sequence of a crawler is broken.
 */
public class MessageLostException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message describes where the sequence broke.
     */
    public MessageLostException(final String message) {
        super(message);
    }
}
