package com.ds.bus.indexer.source;

/**
 * Told of the events of a message source.
 */
public interface IMessageSourceEventListener {

    /**
     * The source went back to an earlier position: chunks received so far must be dropped.
     */
    void onTopicStateReset();
}
