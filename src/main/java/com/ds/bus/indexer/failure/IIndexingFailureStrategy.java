package com.ds.bus.indexer.failure;

/**
 * What the indexer does when a message or a commit fails.
 */
public interface IIndexingFailureStrategy {

    /**
     * context names what failed; exception is the failure itself.
     */
    void onFailure(String context, Exception exception);
}
