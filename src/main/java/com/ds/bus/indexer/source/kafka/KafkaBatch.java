package com.ds.bus.indexer.source.kafka;

import java.util.List;

/**
 * Messages of one poll, with the end point session they were polled in.
 */
public class KafkaBatch<T> {

    private final String sessionId;
    private final List<T> messages;

    public KafkaBatch(final String sessionId, final List<T> messages) {
        this.sessionId = sessionId;
        this.messages = messages;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public List<T> getMessages() {
        return this.messages;
    }
}
