package com.ds.apollo.crawler.utils;

import java.util.Map;

import org.slf4j.MDC;

/**
 * {@link Runnable} wrapper that hand over MDC context map injection and cleanup to concrete runnable
 * implementations.
 * 
 * @see {@link MDC#getCopyOfContextMap()}
 */
public abstract class MDCAwareRunnable implements Runnable {

    /**
     * Captured at construction on the creating thread; must be built there, not inside the worker,
     * to carry its MDC.
     */
    private final Map<String, String> parentContext;

    public MDCAwareRunnable() {
        parentContext = MDC.getCopyOfContextMap();
    }

    @Override
    public final void run() {

        final Map<String, String> previous = MDC.getCopyOfContextMap();
        if (null != parentContext) {
            MDC.setContextMap(parentContext);
        }

        try {

            _run();

        } finally {
            // The thread gets back the MDC it had before, or none.
            if (null != previous) {
                MDC.setContextMap(previous);
            } else {
                MDC.clear();
            }
        }
    }

    protected abstract void _run();

}
