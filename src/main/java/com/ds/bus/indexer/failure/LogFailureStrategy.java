/*
 * Failure strategy that only records the error, leaving the indexer to carry on.
 */
package com.ds.bus.indexer.failure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the failure as an error and goes on.
 */
public class LogFailureStrategy implements IIndexingFailureStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogFailureStrategy.class);

    @Override
    public void onFailure(final String context, final Exception exception) {
        // The exception passed after the two placeholder values makes SLF4J log its stack trace as
        // well.
        LOGGER.error("Indexing failure on '{}': {}", context, exception.getMessage(), exception);
    }
}
