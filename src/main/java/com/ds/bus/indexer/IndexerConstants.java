package com.ds.bus.indexer;

import java.time.Duration;

/**
 * Timings of the indexer loop.
 */
public final class IndexerConstants {

    /** Poll timeout while no push sequence is open */
    public static final Duration MESSAGE_SOURCE_POLL_TIMEOUT = Duration.ofSeconds(1);

    /** Poll timeout within a push sequence; an empty poll ends the sequence */
    public static final Duration MESSAGE_SOURCE_POLL_SEQUENCE_TIMEOUT = Duration.ofMillis(200);

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private IndexerConstants() {
    }
}
