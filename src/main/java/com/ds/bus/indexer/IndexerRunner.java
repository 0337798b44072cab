package com.ds.bus.indexer;

import com.ds.bus.indexer.endpoint.IIndexerEndPoint;
import com.ds.bus.indexer.failure.IIndexingFailureStrategy;
import com.ds.bus.indexer.failure.LogFailureStrategy;
import com.ds.bus.indexer.source.IMessageSourceEventListener;
import com.ds.bus.indexer.source.kafka.KafkaBatch;
import com.ds.bus.indexer.source.kafka.KafkaMessage;
import com.ds.bus.indexer.source.kafka.KafkaMessageSource;
import com.ds.bus.message.data.IItem;
import com.ds.bus.message.data.IMessage;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawler indexer {@link Runnable} whose job is to index {@link IMessage} extracted from a
 * {@link KafkaMessageSource Kafka (Messages Queue) Source} to a {@link IIndexerEndPoint EndPoint
 * (Application Indexing Service)}.
 */
public class IndexerRunner implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexerRunner.class);

    /**
     * Every time topic state is reset it means the current
     * {@link MessageBuilder} and related chunks should be discarded
     */
    private static final class MessageSourceEventListener implements IMessageSourceEventListener {

        private final MessageBuilder msgBuilder;

        public MessageSourceEventListener(final MessageBuilder msgBuilder) {

            this.msgBuilder = Objects.requireNonNull(msgBuilder, "msgBuilder");
        }

        @Override
        public void onTopicStateReset() {
            // Reset internal chunks stash
            msgBuilder.reset();
            LOGGER.info("Topic state reset, reset message builder");
        }
    }

    /**
     * Source you want to consume messages
     */
    private final KafkaMessageSource msgSource;

    /**
     * Indexer facade that will process messages pulled from message source
     */
    private final IIndexerEndPoint indexerEndPoint;

    /**
     * Strategy to apply to handle an indexing failure
     */
    private final IIndexingFailureStrategy failureStrategy;

    /**
     * Optional listener that can be notified of processed {@link IItem}
     */
    private final Consumer<IItem> listener;

    /**
     * Optional mean to generate derived items from direct parent item
     */
    private final Function<IItem, List<IItem>> derived;

    /**
     * Stats about message processing
     */
    private final IndexerProcessingStats processingStats;

    /**
     * Constructor.
     *
     * @param msgSource
     *            the {@link KafkaMessageSource source for messages to index}. Must not be <code>null</code>.
     * @param indexerEndPoint
     *            the {@link IIndexerEndPoint indexing backend}. Must not be <code>null</code>.
     * @param listener
     *            the optional listener that can be notified of processed {@link IItem}
     * @param derived
     *            the optional handler to collect derived items
     */
    public IndexerRunner(final KafkaMessageSource msgSource, final IIndexerEndPoint indexerEndPoint,
            Consumer<IItem> listener, Function<IItem, List<IItem>> derived) {

        this.msgSource = Objects.requireNonNull(msgSource, "msgSource");
        this.indexerEndPoint = Objects.requireNonNull(indexerEndPoint, "indexerEndPoint");

        this.listener = listener;
        this.derived = derived;

        // Failures are logged
        this.failureStrategy = new LogFailureStrategy();

        this.processingStats = new IndexerProcessingStats();
    }

    @Override
    public void run() {

        // Captured once so the loop and the finally block refer to the thread that runs the
        // indexer, including for re-interrupting.
        final Thread thatThread = Thread.currentThread();

        MessageBuilder msgBuilder = new MessageBuilder();
        MessageSourceEventListener listener = new MessageSourceEventListener(msgBuilder);
        msgSource.registerEventListener(listener);

        // Non-null while a push sequence is open; it is closed on an empty poll, on expiry, or
        // when the loop exits.
        PushPermit pushPermit = null;

        try {

            IndexingPusher pusher = new IndexingPusher(msgSource.getTenantName(),
                    msgSource.getIndexUnitName(), indexerEndPoint, msgSource.getKafkaProducer(),
                    this.listener, derived);

            while (!thatThread.isInterrupted()) {

                // Listen for messages...
                Duration timeout = pushPermit != null ? IndexerConstants.MESSAGE_SOURCE_POLL_SEQUENCE_TIMEOUT
                        : IndexerConstants.MESSAGE_SOURCE_POLL_TIMEOUT;

                final KafkaBatch<KafkaMessage> kafkaBatch;
                try {
                    kafkaBatch = msgSource.poll(timeout, indexerEndPoint, msgBuilder);
                } catch (WakeupException e) {
                    LOGGER.info("Shutting down because received WakeupException ...");
                    break;
                }
                final List<KafkaMessage> messages = kafkaBatch.getMessages();
                // An empty poll ends the current sequence: pending items are flushed and
                // committed, then the permit is released even if that fails.
                if (messages.size() <= 0) {
                    if (pushPermit != null) {
                        LOGGER.info("Permit not needed anymore, flush then release it");
                        try {
                            pusher.flush();
                            pusher.commitAsync();
                        } catch (IOException e) {
                            failureStrategy.onFailure("Fail to commit", e);
                        } finally {
                            pushPermit.close();
                            pushPermit = null;
                        }
                    }
                }
                else {
                    // An expired permit is flushed and released before the new batch is handled,
                    // then a fresh one is acquired below.
                    if (pushPermit != null && pushPermit.expired()) {
                        LOGGER.info("Permit expired, flush then release it");
                        try {
                            pusher.flush();
                            pusher.commitAsync();
                        } catch (IOException e) {
                            failureStrategy.onFailure("Fail to commit", e);
                        } finally {
                            pushPermit.close();
                            pushPermit = null;
                        }
                    }

                    // Acquire a new permit if none is held
                    if (pushPermit == null) {
                        // May block; an InterruptedException here ends the run through the outer
                        // catch.
                        pushPermit = PushPermit.acquirePushPermit();
                    }

                    // Chunks are stashed first; only messages whose chunks are all present come
                    // back from tryBuildMessages.
                    msgBuilder.withChunks(messages);

                    final List<IMessage> completeMessages = msgBuilder.tryBuildMessages();

                    // No use from empty set
                    if (completeMessages != null && !completeMessages.isEmpty()) {
                        // Process complete messages
                        for (IMessage message : completeMessages) {

                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("Received the following complete message '{}'", message);
                            }

                            try {
                                // Per-message failures are handed to the failure strategy so one
                                // bad message does not stop the batch.
                                message.accept(pusher, processingStats);
                            } catch (Exception e) {
                                failureStrategy.onFailure(message.getIdentifier(), e);
                            }
                        }

                        LOGGER.debug("Processed '{}' message(s) [put='{}', delete='{}', transaction='{}']",
                                completeMessages.size(), processingStats.getPutOrderCount(),
                                processingStats.getDeleteOrderCount(),
                                processingStats.getTransactionOrderCount());

                        // Let source accept processed message
                        msgSource.onProcessed(kafkaBatch, pusher);

                        // Commit
                        if (processingStats.getTransactionOrderCount() > 0) {
                            LOGGER.debug("EndPoint.commitAsync [transactionCount='{}']",
                                    processingStats.getTransactionOrderCount());

                            try {
                                pusher.flush();
                                pusher.commitAsync();
                            } catch (IOException e) {
                                failureStrategy.onFailure("Fail to commit", e);
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            LOGGER.error("Received interruption", e);
            // Restores the interrupt flag so the owner of the thread can see why it stopped.
            thatThread.interrupt();
        } catch (Exception e) {
            LOGGER.error("Received exception", e);
            throw new RuntimeException(e);
        } finally {
            // Always unregistered so a stopped runner's builder no longer receives reset events.
            msgSource.unregisterEventListener(listener);
            if (pushPermit != null) {
                pushPermit.close();
            }
            LOGGER.info("Thread {} has stopped", thatThread.getName());
        }
    }

    /**
     * Package accessor - should be used only by tests
     */
    IndexerProcessingStats getIndexerProcessingStats() {
        return this.processingStats;
    }

    /**
     * Package accessor - should be used only by tests
     */
    KafkaMessageSource getKafkaMessageSource() {
        return msgSource;
    }

    /**
     * Can be called from another thread; the running loop exits on the resulting WakeupException.
     */
    public void stop() {
        msgSource.stopConsumer();
    }

}
