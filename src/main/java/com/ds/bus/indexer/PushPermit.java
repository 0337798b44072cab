package com.ds.bus.indexer;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Limits the number of indexers pushing to the end point at the same time. A permit is held for
 * one push sequence and should be given back once it has expired.
 */
public final class PushPermit implements AutoCloseable {

    /** Number of push sequences allowed at the same time */
    private static final int MAX_PERMITS = 4;

    /** How long a permit may be held before it should be given back */
    private static final Duration MAX_HOLD_DURATION = Duration.ofSeconds(30);

    /**
     * Static, so the 4 permits are shared by every indexer in the JVM. Fair: waiting threads get
     * permits in arrival order.
     */
    private static final Semaphore PERMITS = new Semaphore(MAX_PERMITS, true);

    /**
     * Taken at construction, right after the permit was acquired.
     */
    private final long acquiredAtNanos = System.nanoTime();

    private final AtomicBoolean closed = new AtomicBoolean();

    private PushPermit() {
    }

    /**
     * Blocks until a permit is free.
     */
    public static PushPermit acquirePushPermit() throws InterruptedException {
        // If interrupted while waiting, no permit is taken and none needs giving back.
        PERMITS.acquire();
        return new PushPermit();
    }

    /**
     * Compares nanoTime differences, so wall-clock changes do not affect it. Only reports; the
     * permit is kept until close.
     */
    public boolean expired() {
        return System.nanoTime() - this.acquiredAtNanos > MAX_HOLD_DURATION.toNanos();
    }

    /**
     * Gives the permit back; later calls do nothing.
     */
    @Override
    public void close() {
        // Only the first close releases, so a second close cannot raise the count above 4 permits.
        if (this.closed.compareAndSet(false, true)) {
            PERMITS.release();
        }
    }
}
