package com.ds.bus.indexer;

import com.ds.bus.indexer.checker.MessageLostChecker;
import com.ds.bus.indexer.checker.MessageLostException;
import com.ds.bus.message.data.ChunkStore;
import com.ds.bus.message.data.IChunk;
import com.ds.bus.message.data.IMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reassembles messages from chunks. All methods synchronize on the instance, so adding chunks,
 * building messages and resetting never interleave.
 */
public class MessageBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBuilder.class);

    /** Store chunks */
    private ChunkStore chunkStore = new ChunkStore();

    /** Lost messages checker */
    private MessageLostChecker msgLostChecker = new MessageLostChecker();

    /** Cleanup all the cache */
    public synchronized void reset() {
        // Replacing both the store and the checker drops any partial chunks and any lost-message
        // tracking.
        this.chunkStore = new ChunkStore();
        this.msgLostChecker = new MessageLostChecker();
    }

    /**
     * Get and clear all the completed messages
     *
     * @return List of completed messages
     */
    public synchronized List<IMessage> tryBuildMessages() throws MessageLostException, InvalidProtocolBufferException {
        List<IMessage> completedMessages = Collections.emptyList();
        try {
            // Completed messages are removed from the store here, so each one is returned at most
            // once.
            completedMessages = this.chunkStore.getAndRemoveAllCompleted();
            // Detect lost messages
            this.msgLostChecker.check(completedMessages);
            return completedMessages;
        } catch (Exception e) {
            // Catch all other exceptions and log them.
            LOGGER.error("An error happened while building messages: '{}'", e.getMessage(), e);
            // Every exception is caught, including MessageLostException, so callers receive the
            // messages already removed from the store rather than the declared checked exceptions.
            return completedMessages;
        }
    }

    /**
     * Build message from the specified chunks
     *
     * @param chunks
     *            Chunks to process
     */
    public synchronized void withChunks(final Collection<? extends IChunk> chunks) {
        for (IChunk chunk : chunks) {
            this.chunkStore.add(chunk);
        }
    }
}
