/*
 * Tests how KafkaMessageSource reconciles Kafka's committed offsets with the offset and session id
 * stored in the index end point. Four sources run side by side, so one wait of just over ten
 * seconds covers all of them. In the same session, the stored offset is committed once
 * synchronization is due. With a different stored session, the stored offset is ignored. A
 * consumer that throws while committed offsets are read lets the WakeupException escape poll. A
 * consumer holding only part of a chunked message is moved back to the committed offset. A second
 * test checks that an interrupt received while waiting on an unreachable end point stays set.
 */
package com.ds.bus.indexer.source.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.bus.indexer.MessageBuilder;
import com.ds.bus.indexer.endpoint.InMemoryIndexerEndPoint;
import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.ds.bus.message.BusMessageProtos.Order;
import com.ds.bus.message.ChunkFactory;
import com.ds.bus.message.proto.ChunkProtoWrapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class KafkaMessageSourceTest {

    private static final TopicPartition PARTITION = new TopicPartition("bus-orders", 0);
    /**
     * A short poll timeout keeps each poll call brief.
     */
    private static final Duration TIMEOUT = Duration.ofMillis(10);

    private static KafkaMessageSource source(MockConsumer<String, Chunk> consumer) {
        KafkaMessageSource source = new KafkaMessageSource(consumer, new MockProducer<>(), PARTITION.topic(), "acme", "main");
        // Beginning offset 0, so the earliest reset has a position to use.
        consumer.updateBeginningOffsets(Map.of(PARTITION, 0L));
        return source;
    }

    private static InMemoryIndexerEndPoint endPoint(String sessionId, String offset) throws Exception {
        InMemoryIndexerEndPoint endPoint = new InMemoryIndexerEndPoint();
        // A null sessionId stores the end point's own up id, which makes the stored session match.
        endPoint.putKV(KafkaMessageSource.KV_PAPI_SESSION_ID, sessionId == null ? endPoint.getUpId() : sessionId);
        endPoint.putKV("KAFKA_TOPIC_OFFSET_" + PARTITION.topic(), offset);
        return endPoint;
    }

    @Test
    void offsetsFollowTheStoredSessionOnceTheSynchronizationIsDue() throws Exception {
        MockConsumer<String, Chunk> sameSessionConsumer = new MockConsumer<>("earliest");
        KafkaMessageSource sameSession = source(sameSessionConsumer);
        InMemoryIndexerEndPoint sameSessionEndPoint = endPoint(null, "4");

        MockConsumer<String, Chunk> otherSessionConsumer = new MockConsumer<>("earliest");
        KafkaMessageSource otherSession = source(otherSessionConsumer);
        InMemoryIndexerEndPoint otherSessionEndPoint = endPoint("an-older-session", "4");

        KafkaMessageSource stopped = source(new MockConsumer<>("earliest") {
            @Override
            public synchronized Map<TopicPartition, OffsetAndMetadata> committed(Set<TopicPartition> partitions) {
                // A stop while the committed offsets are read, as when the broker is down.
                throw new WakeupException();
            }
        });
        InMemoryIndexerEndPoint stoppedEndPoint = endPoint(null, "4");

        MockConsumer<String, Chunk> newSessionConsumer = new MockConsumer<>("earliest");
        KafkaMessageSource newSession = source(newSessionConsumer);
        // Committed offset 2, current position 6.
        newSessionConsumer.commitSync(Map.of(PARTITION, new OffsetAndMetadata(2)));
        newSessionConsumer.seek(PARTITION, 6);
        List<Chunk> chunks = ChunkFactory.chunk(LoggerFactory.getLogger(getClass()),
                Message.newBuilder().setIdentifier("m").setSimpleOrder(Order.newBuilder().setIdentifier("a-document-to-index")).build(), 20);
        MessageBuilder newSessionBuilder = new MessageBuilder();
        // The builder holds only the first chunk, so message "m" is still incomplete.
        newSessionBuilder.withChunks(List.of(new ChunkProtoWrapper(chunks.get(0))));

        // The first polls open the sessions; the offsets are synchronized ten seconds after start.
        sameSession.poll(TIMEOUT, sameSessionEndPoint, new MessageBuilder());
        otherSession.poll(TIMEOUT, otherSessionEndPoint, new MessageBuilder());
        stopped.poll(TIMEOUT, stoppedEndPoint, new MessageBuilder());
        newSession.poll(TIMEOUT, new InMemoryIndexerEndPoint(), newSessionBuilder);
        // Synchronization is not yet due, so nothing has been committed.
        assertTrue(sameSessionConsumer.committed(Set.of(PARTITION)).isEmpty());
        // Waits just past the ten seconds.
        Thread.sleep(10_100);

        sameSession.poll(TIMEOUT, sameSessionEndPoint, new MessageBuilder());
        // The stored offset "4" is the last record processed, so 5, the next offset to read, is
        // committed.
        assertEquals(5, sameSessionConsumer.committed(Set.of(PARTITION)).get(PARTITION).offset());

        otherSession.poll(TIMEOUT, otherSessionEndPoint, new MessageBuilder());
        // The stored session differs, so its offset is not committed.
        assertTrue(otherSessionConsumer.committed(Set.of(PARTITION)).isEmpty());

        // The WakeupException from committed() passes through poll instead of being caught.
        assertThrows(WakeupException.class, () -> stopped.poll(TIMEOUT, stoppedEndPoint, new MessageBuilder()));

        newSession.poll(TIMEOUT, new InMemoryIndexerEndPoint(), newSessionBuilder);
        // The position goes back from 6 to the committed offset 2.
        assertEquals(2, newSessionConsumer.position(PARTITION));
        newSessionBuilder.withChunks(chunks.subList(1, chunks.size()).stream().map(ChunkProtoWrapper::new).toList());
        // Even with the remaining chunks added, no message is built, which shows the builder
        // dropped the first chunk when the position went back.
        assertTrue(newSessionBuilder.tryBuildMessages().isEmpty());
    }

    @Test
    void interruptWhileWaitingForASessionIsKept() throws Exception {
        // The end point reports itself unreachable, so poll waits for a session.
        InMemoryIndexerEndPoint unreachable = new InMemoryIndexerEndPoint() {
            @Override
            public boolean isReachable() {
                return false;
            }
        };
        // The interrupt is set before polling. poll must return, and the flag must still be set
        // afterwards; Thread.interrupted() both reads and clears it.
        Thread.currentThread().interrupt();
        source(new MockConsumer<>("earliest")).poll(TIMEOUT, unreachable, new MessageBuilder());
        assertTrue(Thread.interrupted());
    }
}
