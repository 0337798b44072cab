package com.ds.apollo.crawler.utils;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * {@link Callable} wrapper that hand over MDC context map injection and cleanup to concrete runnable
 * implementations.
 *
 * @see {@link MDC#getCopyOfContextMap()}
 */
public abstract class MDCAwareCallable<V> implements Callable<V> {

    /**
     * Captured in the constructor, on the submitting thread, so the task runs with the caller's
     * MDC rather than the pool thread's.
     */
    private final Map<String, String> parentContext;

    public MDCAwareCallable() {
        parentContext = MDC.getCopyOfContextMap();
    }

    @Override
    public final V call() throws Exception {

        final Map<String, String> previous = MDC.getCopyOfContextMap();
        if (null != parentContext) {
            MDC.setContextMap(parentContext);
        }
        try {

            return _call();

        } finally {
            // The thread gets back the MDC it had before, or none.
            if (null != previous) {
                MDC.setContextMap(previous);
            } else {
                MDC.clear();
            }
        }
    }

    protected abstract V _call() throws Exception;

}
