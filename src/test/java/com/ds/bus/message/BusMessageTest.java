/*
 * Unit tests for the bus message layer. ChunkFactory splits a Message into numbered chunks, and
 * MessageBuilder rebuilds it from chunks arriving in any order. ChunkStore and ChunkFactory reject
 * malformed chunks and a zero chunk size. MessageIdGenerator ids carry a crawler id and an
 * increment, which MessageLostChecker uses to track gaps, late arrivals and repeats. Further tests
 * cover MessageChunkQueue, the proto wrappers' rendering of values and notifications, and
 * OrderClassifier as a message visitor.
 */
package com.ds.bus.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.bus.indexer.MessageBuilder;
import com.ds.bus.indexer.checker.MessageLostChecker;
import com.ds.bus.indexer.checker.MessageLostException;
import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.ds.bus.message.BusMessageProtos.Value;
import com.ds.bus.message.data.ChunkStore;
import com.ds.bus.message.data.IChunk;
import com.ds.bus.message.data.NotificationKind;
import com.ds.bus.message.data.OrderClassifier;
import com.ds.bus.message.proto.ChunkProtoWrapper;
import com.ds.bus.message.proto.MessageProtoWrapper;
import com.ds.bus.message.proto.NotificationProtoWrapper;
import com.ds.bus.message.proto.ValueProtoWrapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BusMessageTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(BusMessageTest.class);

    /**
     * Wraps each proto chunk in a ChunkProtoWrapper, the IChunk form that MessageBuilder takes.
     */
    private static List<IChunk> wrap(List<Chunk> chunks) {
        List<IChunk> result = new ArrayList<>();
        chunks.forEach(chunk -> result.add(new ChunkProtoWrapper(chunk)));
        return result;
    }

    /**
     * A chunk with only its id, position and total set, and no payload.
     */
    private static Chunk chunk(String id, int chunkId, int nbChunks) {
        return Chunk.newBuilder().setIdentifier(id).setChunkId(chunkId).setNbChunks(nbChunks).build();
    }

    private static Value string(String value) {
        return Value.newBuilder().setString(value).build();
    }

    @Test
    void largeMessageIsSplitAndPutBackTogetherInAnyOrder() throws Exception {
        Message message = MessageRoundTripTest.putMessage("m-2", "doc-2");
        // A chunk size of 10 is small enough to need more than two chunks.
        List<Chunk> chunks = ChunkFactory.chunk(LOGGER, message, 10);
        assertTrue(chunks.size() > 2);
        // Chunk ids run from 0 to n-1, and every chunk states the same total n.
        for (int i = 0; i < chunks.size(); i++) {
            assertEquals(i, chunks.get(i).getChunkId());
            assertEquals(chunks.size(), chunks.get(i).getNbChunks());
        }

        List<IChunk> reversed = wrap(chunks);
        // After reversing, the last element is the original chunk 0. Holding it back means nothing
        // can be built until the set is complete.
        Collections.reverse(reversed);
        MessageBuilder builder = new MessageBuilder();
        builder.withChunks(reversed.subList(0, reversed.size() - 1));
        assertTrue(builder.tryBuildMessages().isEmpty());
        builder.withChunks(reversed.subList(reversed.size() - 1, reversed.size()));
        // Once chunk 0 arrives, the rebuilt message equals the original.
        assertEquals(List.of(new MessageProtoWrapper(message)), builder.tryBuildMessages());
    }

    @Test
    void invalidChunksAndChunkSizeAreRefused() {
        ChunkStore store = new ChunkStore();
        // Rejected: an empty identifier, a total of zero, a chunk id equal to the total (ids start
        // at 0), and a chunk size of 0.
        assertThrows(IllegalArgumentException.class, () -> store.add(new ChunkProtoWrapper(chunk("", 0, 1))));
        assertThrows(IllegalArgumentException.class, () -> store.add(new ChunkProtoWrapper(chunk("m", 0, 0))));
        assertThrows(IllegalArgumentException.class, () -> store.add(new ChunkProtoWrapper(chunk("m", 2, 2))));
        assertThrows(IllegalArgumentException.class, () -> ChunkFactory.chunk(LOGGER, Message.getDefaultInstance(), 0));
    }

    @Test
    void generatedIdsAreReadBackAndInvalidIdsRefused() {
        MessageIdGenerator generator = new MessageIdGenerator();
        String first = generator.generate();
        String second = generator.generate();
        // Ids from one generator share the same crawler id.
        assertEquals(MessageIdGenerator.getCrawlerId(first), MessageIdGenerator.getCrawlerId(second));
        assertEquals(36, MessageIdGenerator.getCrawlerId(first).length());
        // The increment starts at 0 for each generator and goes up by one with each id.
        assertEquals(0, MessageIdGenerator.getMessageIncrement(first));
        assertEquals(1, MessageIdGenerator.getMessageIncrement(second));

        assertTrue(MessageIdGenerator.isValidMessageId(first));
        // Both ids are invalid: one has a crawler part unlike a generated one, the other a
        // non-numeric increment. An id with no separator cannot be parsed at all.
        assertEquals(false, MessageIdGenerator.isValidMessageId("crawler_1"));
        assertEquals(false, MessageIdGenerator.isValidMessageId(MessageIdGenerator.getCrawlerId(first) + "_x"));
        assertThrows(IllegalArgumentException.class, () -> MessageIdGenerator.getMessageIncrement("no-separator"));
    }

    @Test
    void lostMessageCheckerTracksGapsLateMessagesAndRepeats() throws Exception {
        String crawler = UUID.randomUUID().toString();
        MessageLostChecker checker = new MessageLostChecker();
        // Seeing 0 and then 3 leaves 1 and 2 missing, which is the BitSet range [1, 3).
        checker.check(new MessageProtoWrapper(Message.newBuilder().setIdentifier(MessageIdGenerator.build(crawler, 0)).build()));
        checker.check(new MessageProtoWrapper(Message.newBuilder().setIdentifier(MessageIdGenerator.build(crawler, 3)).build()));
        BitSet missing = new BitSet();
        missing.set(1, 3);
        assertEquals(missing, checker.getMissingMessages().get(crawler));

        // A late 1 clears its bit, and 2 is still missing.
        checker.check(new MessageProtoWrapper(Message.newBuilder().setIdentifier(MessageIdGenerator.build(crawler, 1)).build()));
        missing.clear(1);
        assertEquals(missing, checker.getMissingMessages().get(crawler));

        // Receiving increment 3 a second time counts as a repeat and throws MessageLostException.
        assertThrows(MessageLostException.class, () -> checker.check(
                new MessageProtoWrapper(Message.newBuilder().setIdentifier(MessageIdGenerator.build(crawler, 3)).build())));
    }

    @Test
    void chunkQueuePutsPollsDrainsAndIsPoisoned() throws Exception {
        MessageChunkQueue queue = new MessageChunkQueue();
        // poll on an empty queue returns null once the timeout passes.
        assertNull(queue.poll(10, TimeUnit.MILLISECONDS));
        queue.put(chunk("a", 0, 1));
        assertEquals("a", queue.poll(10, TimeUnit.MILLISECONDS).getIdentifier());

        queue.put(chunk("b", 0, 1));
        queue.put(chunk("c", 0, 1));
        List<Chunk> drained = new ArrayList<>();
        // drainTo returns how many chunks it moved, here 2 out of at most 5, in the order they
        // were put.
        assertEquals(2, queue.drainTo(drained, 5));
        assertEquals("c", drained.get(1).getIdentifier());

        // poison enqueues a marker chunk that isPoison recognizes; an ordinary chunk is not
        // poison.
        queue.poison();
        Chunk poison = queue.poll(10, TimeUnit.MILLISECONDS);
        assertTrue(queue.isPoison(poison));
        assertEquals(false, queue.isPoison(drained.get(0)));
    }

    @Test
    void valuesRenderAsText() {
        // Bytes render as their text. A list joins its elements' texts with commas. An empty list
        // and an unset value give null, and a map throws.
        assertEquals("abc", new ValueProtoWrapper(Value.newBuilder().setBytes(ByteString.copyFromUtf8("abc")).build()).getStringValue());
        assertEquals("1,true", new ValueProtoWrapper(Value.newBuilder().setList(BusMessageProtos.ValueList.newBuilder()
                .addValues(Value.newBuilder().setInteger(1)).addValues(Value.newBuilder().setBoolean(true))).build()).getStringValue());
        assertNull(new ValueProtoWrapper(Value.newBuilder().setList(BusMessageProtos.ValueList.getDefaultInstance()).build()).getStringValue());
        assertNull(new ValueProtoWrapper(Value.getDefaultInstance()).getStringValue());
        assertThrows(UnsupportedOperationException.class, () -> new ValueProtoWrapper(
                Value.newBuilder().setMap(BusMessageProtos.ValueMap.newBuilder().putValues("k", string("v"))).build()).getStringValue());
    }

    @Test
    void notificationMapsKindsAndEmptyFieldsToNull() {
        // An empty message string and unset fields read as null, not as empty values.
        NotificationProtoWrapper empty = new NotificationProtoWrapper(BusMessageProtos.Notification.newBuilder()
                .setKind(BusMessageProtos.Kind.WARNING).setMessage("").build());
        assertEquals(NotificationKind.WARNING, empty.getKind());
        assertNull(empty.getMessage());
        assertNull(empty.getContextTenant());
        assertNull(empty.getCreationInstant());

        // Timestamp seconds and nanos become an Instant. The task's unset processor reads as null.
        NotificationProtoWrapper full = new NotificationProtoWrapper(BusMessageProtos.Notification.newBuilder()
                .setKind(BusMessageProtos.Kind.ERROR).setTimestamp(Timestamp.newBuilder().setSeconds(60).setNanos(5))
                .setTask(BusMessageProtos.Task.newBuilder().setActivity("crawl")).build());
        assertEquals(NotificationKind.ERROR, full.getKind());
        assertEquals(Instant.ofEpochSecond(60, 5), full.getCreationInstant());
        assertEquals("crawl", full.getTaskActivity());
        assertNull(full.getTaskProcessor());
    }

    @Test
    void classifierSortsTransactionOrdersAndRecordsNotifications() throws Exception {
        BusMessageProtos.Order delete = BusMessageProtos.Order.newBuilder().setIdentifier("doc-9")
                .setOperation(BusMessageProtos.Order.Operation.DELETE).build();
        Message transaction = Message.newBuilder().setIdentifier("t").setTransactionOrder(BusMessageProtos.Transaction.newBuilder()
                .addOrders(MessageRoundTripTest.putMessage("x", "doc-1").getSimpleOrder()).addOrders(delete)).build();
        Message notification = Message.newBuilder().setIdentifier("n")
                .setNotification(BusMessageProtos.Notification.newBuilder().setType("DONE")).build();

        OrderClassifier classifier = new OrderClassifier();
        // The classifier is passed in as the visitor, with null as the second argument.
        new MessageProtoWrapper(transaction).accept(classifier, null);
        new MessageProtoWrapper(notification).accept(classifier, null);

        // The transaction is recorded once, and its orders are also sorted into the put and delete
        // lists. The notification goes to a list of its own.
        assertEquals(1, classifier.getTransactionOrders().size());
        assertEquals("doc-1", classifier.getPutOrders().get(0).getIdentifier());
        assertEquals("doc-9", classifier.getDeleteOrders().get(0).getIdentifier());
        assertEquals("DONE", classifier.getNotifications().get(0).getType());
    }
}
