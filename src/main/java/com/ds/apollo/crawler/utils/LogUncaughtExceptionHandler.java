/*
 * Logs exceptions that end a thread. An exception that is an instance of any configured type,
 * subclasses included, is logged only at trace level; any other exception is logged at error
 * level. Both include the thread name, message and stack trace.
 */
package com.ds.apollo.crawler.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public class LogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Logger logger;
    private final List<Class<?>> swallowedExceptions;

    public LogUncaughtExceptionHandler(final Logger logger, Class<?>... exceptionTypes) {
        this.logger = Objects.requireNonNull(logger, "logger");
        // With no types passed the list is empty, so every exception is logged as an error.
        this.swallowedExceptions = Arrays.asList(exceptionTypes);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        for (Class<?> clazz : swallowedExceptions) {
            if (clazz.isInstance(e)) {
                logger.trace("*** Swallowed uncaught exception for thread '{}': {}", t.getName(),
                        e.getMessage(), e);
                return;
            }
        }
        logger.error("*** Uncaught exception for thread '{}': {}", t.getName(), e.getMessage(), e);
    }
}
