/*
 * Consumes protobuf chunks from partition 0 of one topic and binds that consumption to an indexing
 * session id, which is the end point's upId. poll refreshes the session when none is known, after
 * a failed KV access, or every 10 seconds; a changed session seeks the consumer back to its last
 * committed Kafka offset and resets the message builder. After a batch is indexed, onProcessed
 * stores the batch's last offset and session id as KV through the pusher. A later poll reads them
 * back and, when the stored session matches the current one, commits the next offset to Kafka, so
 * Kafka commits only follow what the indexer recorded.
 */
package com.ds.bus.indexer.source.kafka;

import com.ds.bus.indexer.IndexingPusher;
import com.ds.bus.indexer.MessageBuilder;
import com.ds.bus.indexer.endpoint.IIndexerEndPoint;
import com.ds.bus.indexer.source.IMessageSourceEventListener;
import com.ds.bus.message.BusMessageProtos;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMessageSource implements Closeable {
    /**
     * KV key that holds the session id of the last processed batch; poll compares it with the
     * current session before committing offsets.
     */
    public static final String KV_PAPI_SESSION_ID = "PAPI_SESSION_ID";
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaMessageSource.class);
    /**
     * The topic name replaces %s, giving one offset key per topic.
     */
    private static final String KV_KAFKA_TOPIC_OFFSET_PATTERN = "KAFKA_TOPIC_OFFSET_%s";
    /**
     * Every 10 seconds poll both rechecks the session and tries to commit the stored offset.
     */
    private static final int ELAPSED_TIME_IN_MS_BETWEEN_KAFKA_OFFSETS_COMMIT_ATTEMPT = 10000;
    private final Consumer<String, BusMessageProtos.Chunk> consumer;
    private final Producer<String, BusMessageProtos.Chunk> producer;
    private final TopicPartition partition;
    private final String tenantName;
    private final String indexUnitName;
    protected final CopyOnWriteArraySet<IMessageSourceEventListener> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * Starts at construction, so the first forced synchronization happens 10 seconds after
     * creation.
     */
    private final AtomicReference<Instant> lastOffsetSynchronizationInstantRef = new AtomicReference<>(Instant.now());
    /**
     * Stays null until a reachable end point returns a non-null upId; while it is null, poll
     * sleeps instead of consuming.
     */
    private volatile String currentSessionId = null;
    /**
     * Set after a failed KV read or write so that the next poll rechecks the session even before
     * the interval has passed.
     */
    private volatile boolean checkSessionActivity = false;
    /**
     * Remembers the session for which the mismatch was last logged, so the message appears once
     * per session id.
     */
    private String lastSessionIdErrorLogged = null;

    public KafkaMessageSource(Consumer<String, BusMessageProtos.Chunk> consumer, Producer<String, BusMessageProtos.Chunk> producer, String topic, String tenantName, String indexUnitName) {
        this.consumer = Objects.requireNonNull(consumer, "consumer");
        this.producer = Objects.requireNonNull(producer, "producer");
        // The partition number is always 0; assign gives a manual assignment, so the consumer
        // takes no part in group rebalancing.
        this.partition = new TopicPartition(topic, 0);
        LOGGER.info("Create kafka source for partition '{}'", this.partition);
        this.consumer.assign(Collections.singletonList(this.partition));
        this.tenantName = tenantName;
        this.indexUnitName = indexUnitName;
    }

    public String getTenantName() {
        return this.tenantName;
    }

    public String getIndexUnitName() {
        return this.indexUnitName;
    }


    public boolean registerEventListener(IMessageSourceEventListener eventListener) {
        return this.eventListeners.add(eventListener);
    }

    public boolean unregisterEventListener(IMessageSourceEventListener eventListener) {
        return this.eventListeners.remove(eventListener);
    }

    @Override
    public void close() throws IOException {
        this.eventListeners.clear();
        this.consumer.close();
        this.producer.close();
    }

    /**
     * If some messages of this batch belong to the partition's topic, puts the offset of the last of them and the
     * session id of the batch as kv of the indexer end point.
     */
    public void onProcessed(KafkaBatch<KafkaMessage> kafkaBatch, IndexingPusher indexingPusher) {
        // -1 means no record of this topic is in the batch, and then nothing is written.
        long lastOffset = -1L;

        for (KafkaMessage messages : kafkaBatch.getMessages()) {
            ConsumerRecord<String, BusMessageProtos.Chunk> consumerRecord = messages.getConsumerRecord();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Processed transaction record id '{}', offset '{}', partition '{}', value '{}'", consumerRecord.key(), consumerRecord.offset(), consumerRecord.partition(), consumerRecord.value().toString());
            }

            if (!this.partition.topic().equals(consumerRecord.topic())) {
                LOGGER.error("Expected topic '{}' but found '{}' in processed message", this.partition.topic(), consumerRecord.topic());
                continue;
            }
            // Keeps the offset of the last matching record in iteration order, not the largest
            // offset.
            lastOffset = consumerRecord.offset();
        }

        if (lastOffset >= 0L) {
            try {
                // The offset is written before the session id; if the first put throws, the
                // session id is not written.
                indexingPusher.putKV(topicToOffsetCheckpoint(this.partition.topic()), Long.toString(lastOffset));
                indexingPusher.putKV(KV_PAPI_SESSION_ID, kafkaBatch.getSessionId());
            } catch (Exception e) {
                // The failure is not propagated; the next poll rechecks the session instead.
                this.checkSessionActivity = true;
                LOGGER.warn("Failed to put the latest offsets KV: '{}' [offsets='{}']", e.getMessage(), lastOffset, e);
            }
        }

    }

    /**
     * First it checks the session on the indexer end point. Then, if the elapsed time since the last offset
     * synchronization has passed and the session is valid, it reads the offset stored as kv on the end point and,
     * if the stored session id matches the current one, commits it to Kafka.
     * Finally, if a session exists, it polls the consumer.
     */
    public final KafkaBatch<KafkaMessage> poll(Duration timeout, IIndexerEndPoint indexerEndPoint, MessageBuilder currentMessageBuilder) throws InterruptedException {
        // For example, a last synchronization 12 seconds ago gives true, and 9 seconds gives
        // false.
        boolean forceOffsetSynchronization = Duration.between(this.lastOffsetSynchronizationInstantRef.get(), Instant.now()).toMillis() >= ELAPSED_TIME_IN_MS_BETWEEN_KAFKA_OFFSETS_COMMIT_ATTEMPT;
        boolean sessionIsOk = true;
        if (this.currentSessionId == null || this.checkSessionActivity || forceOffsetSynchronization) {
            // Returns false when the session changed; the offset commit is then skipped this
            // round, since the stored KV values belong to the previous session.
            sessionIsOk = this.updateSession(indexerEndPoint, currentMessageBuilder);
            this.checkSessionActivity = false;
        }

        if (this.currentSessionId == null) {
            try {
                LOGGER.info("No active push server was found, wait...");
                // No session yet: wait for the timeout and return an empty batch instead of
                // polling. An interrupt ends the wait early and is kept on the thread.
                Thread.sleep(timeout.toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // The session id is null here, so the empty batch carries a null session.
            return new KafkaBatch<>(this.currentSessionId, Collections.emptyList());
        } else {
            if (forceOffsetSynchronization && sessionIsOk) {
                try {
                    String proposedSession = indexerEndPoint.getKV(KV_PAPI_SESSION_ID);
                    String storedOffset;
                    // The stored offset is committed only if the stored session id matches the
                    // current one; otherwise it may come from another session.
                    if (proposedSession != null && proposedSession.length() != 0 && proposedSession.equals(this.currentSessionId)) {
                        storedOffset = indexerEndPoint.getKV(topicToOffsetCheckpoint(this.partition.topic()));
                        if (storedOffset != null && !storedOffset.isEmpty()) {
                            // A malformed value throws NumberFormatException, which the generic
                            // catch below handles by forcing a session check.
                            long offset = Long.parseLong(storedOffset);
                            if (tryCommitSynchronizedKafkaOffsets(this.consumer, this.partition, offset)) {
                                LOGGER.info("Committed synchronized kafka offsets '{}' for partition '{}'", offset, this.partition);
                            }
                        }
                    } else if (!Objects.equals(this.lastSessionIdErrorLogged, this.currentSessionId) || this.lastSessionIdErrorLogged == null) {
                        LOGGER.info("Current index session id '{}' does not match the expected one '{}', unable to commit kafka offset", proposedSession, this.currentSessionId);
                        this.lastSessionIdErrorLogged = this.currentSessionId;
                    }
                } catch (WakeupException e) {
                    // Rethrown so that a wakeup from stopConsumer ends the poll instead of being
                    // handled as a synchronization error.
                    throw e;
                } catch (Exception e) {
                    this.checkSessionActivity = true;
                    LOGGER.warn("An error happened while synchronizing offsets between the indexer end point & Kafka: '{}'", e.getMessage(), e);
                }

                // Updated even after a mismatch or an error, so the next attempt waits another
                // full interval.
                this.lastOffsetSynchronizationInstantRef.set(Instant.now());
            }

            // Throws WakeupException if stopConsumer was called.
            ConsumerRecords<String, BusMessageProtos.Chunk> consumerRecords = this.consumer.poll(timeout);
            List<KafkaMessage> kafkaMessageOrders;
            if (consumerRecords.count() > 0) {
                kafkaMessageOrders = new ArrayList<>();
                consumerRecords.forEach(consumerRecord -> {
                    // Records with a null value are dropped without a log.
                    if (consumerRecord.value() != null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Consumer polled transaction record id '{}', offset '{}', partition '{}', value '{}'", consumerRecord.key(), consumerRecord.offset(), consumerRecord.partition(), consumerRecord.value().toString());
                        }

                        if (consumerRecord.value() == null) {
                            return;
                        }

                        KafkaMessage kafkaMessage = new KafkaMessage(consumerRecord);
                        String identifier = kafkaMessage.getIdentifier();
                        // Records without an identifier are logged and left out of the batch.
                        if (identifier == null || identifier.isEmpty()) {
                            LOGGER.warn("Polled message will be ignored, no identifier set: '{}'", kafkaMessage);
                            return;
                        }

                        kafkaMessageOrders.add(kafkaMessage);
                    }

                });
            } else {
                kafkaMessageOrders = Collections.emptyList();
            }

            return new KafkaBatch<>(this.currentSessionId, kafkaMessageOrders);
        }
    }

    public void stopConsumer() {
        // Makes a blocked or the next consumer call throw WakeupException, which poll rethrows.
        this.consumer.wakeup();
    }

    /**
     * Check if the session is still valid, if it is not update the session and seek offset back
     */
    private boolean updateSession(IIndexerEndPoint indexerEndPoint, MessageBuilder currentMessageBuilder) {
        String newSessionUpId = null;
        // If the end point is unreachable or getUpId fails, the new id stays null.
        if (indexerEndPoint.isReachable()) {
            try {
                newSessionUpId = indexerEndPoint.getUpId();
            } catch (IOException e) {
                LOGGER.warn("Error while fetching current upId from checkpoints", e);
            }
        }

        // The first id is accepted even when null; currentSessionId then stays null and poll keeps
        // waiting.
        if (this.currentSessionId == null) {
            LOGGER.info("Init new session '{}'.", newSessionUpId);
            this.currentSessionId = newSessionUpId;
            return true;
        } else if (this.currentSessionId.equals(newSessionUpId)) {
            return true;
        } else {
            LOGGER.warn("Lost previous session '{}' current is '{}', need to seek back.", this.currentSessionId, newSessionUpId);
            // Seeks back before replacing the id, so messages after the last committed Kafka
            // offset are read again.
            this.seekBackConsumer(currentMessageBuilder);
            this.currentSessionId = newSessionUpId;
            return false;
        }
    }

    private void seekBackConsumer(MessageBuilder currentMessageBuilder) {
        // Asks only for this partition, so the loop handles that single entry; a null value means
        // nothing is committed yet.
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entryTopicOffset : this.consumer.committed(Collections.singleton(this.partition)).entrySet()) {
            TopicPartition itPartition = entryTopicOffset.getKey();
            OffsetAndMetadata offsetAndMetadata = entryTopicOffset.getValue();
            long oldOffset = this.consumer.position(itPartition);
            LOGGER.info("Partition '{}' with current position '{}' will seek to last committed offset '{}'", itPartition, oldOffset, offsetAndMetadata);
            if (offsetAndMetadata == null) {
                LOGGER.info("Seek to beginning since no offset was found");
                // With no committed offset, the partition is replayed from its first record.
                this.consumer.seekToBeginning(Collections.singletonList(itPartition));
            } else {
                this.consumer.seek(itPartition, offsetAndMetadata);
            }

            long newOffset = this.consumer.position(itPartition);
            LOGGER.info("Partition '{}' has new position '{}'", itPartition, newOffset);
            // Discards chunks assembled before the seek, since those records will be delivered
            // again.
            currentMessageBuilder.reset();
            LOGGER.info("Resetting message builder");
        }

    }

    /**
     * Commits to Kafka the offset following the one persisted on the end point, unless it is already the committed
     * offset of the partition.
     *
     * @param consumer           Kafka consumer holding kafka topic partition list
     * @param partition          the partition of the actual tenant
     * @param synchronizedOffset offset value persisted on end point server
     * @return true if the offset has been committed
     */
    protected static boolean tryCommitSynchronizedKafkaOffsets(Consumer<String, BusMessageProtos.Chunk> consumer, TopicPartition partition, long synchronizedOffset) throws IOException {
        Map<TopicPartition, OffsetAndMetadata> topicPartitionOffsetMap = new HashMap<>();
        // Adds 1 because a Kafka committed offset names the next record to read: a stored offset
        // of 41 commits 42.
        OffsetAndMetadata offsetToSynchronize = new OffsetAndMetadata(synchronizedOffset + 1L);
        OffsetAndMetadata existingOffset = consumer.committed(Collections.singleton(partition)).get(partition);
        // A null existing offset never equals the new one, so a partition with no commit is always
        // committed.
        if (!offsetToSynchronize.equals(existingOffset)) {
            topicPartitionOffsetMap.put(partition, offsetToSynchronize);
        }

        if (topicPartitionOffsetMap.size() > 0) {
            // May throw; poll catches the exception and forces a session check.
            consumer.commitSync(topicPartitionOffsetMap);
            return true;
        } else {
            return false;
        }
    }

    private static String topicToOffsetCheckpoint(String topic) {
        return String.format(KV_KAFKA_TOPIC_OFFSET_PATTERN, topic);
    }

    public Producer<String, BusMessageProtos.Chunk> getKafkaProducer() {
        return this.producer;
    }
}
