/*
 * Runs IndexerRunner on its own thread, fed by a KafkaMessageSource built on Kafka's MockConsumer
 * and MockProducer, with an InMemoryIndexerEndPoint as the index. Tests build bus Messages from
 * orders, split them into Chunks with ChunkFactory and add each chunk to the mock consumer at the
 * next offset. The runner then polls, reassembles and indexes the messages, and stores the last
 * processed offset in the end point's key-value store. Processing happens on another thread, so
 * tests wait on that stored offset or on a document before they assert. Notifications produced for
 * transactions are read back from the mock producer's history.
 */
package com.ds.bus.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.ds.bus.indexer.endpoint.InMemoryIndexerEndPoint;
import com.ds.bus.indexer.failure.LogFailureStrategy;
import com.ds.bus.indexer.source.kafka.KafkaMessageSource;
import com.ds.bus.message.BusMessageConstants;
import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Item;
import com.ds.bus.message.BusMessageProtos.Kind;
import com.ds.bus.message.BusMessageProtos.Message;
import com.ds.bus.message.BusMessageProtos.Notification;
import com.ds.bus.message.BusMessageProtos.Order;
import com.ds.bus.message.BusMessageProtos.Transaction;
import com.ds.bus.message.BusMessageProtos.Value;
import com.ds.bus.message.ChunkFactory;
import com.ds.bus.message.MessageIdGenerator;
import com.dalvaza.apollo.datamodel.api.ClassDefinition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class IndexerRunnerTest {

    /**
     * The consumed topic. Its name is also part of the key under which the processed offset is
     * stored.
     */
    private static final String TOPIC = "bus-orders";

    /**
     * With the "earliest" reset, a consumer without a position starts at the beginning offset set
     * in start().
     */
    private final MockConsumer<String, Chunk> consumer = new MockConsumer<>("earliest");
    /**
     * autoComplete is true, so every send completes at once. The value serializer writes the
     * chunk's protobuf bytes.
     */
    private final MockProducer<String, Chunk> producer = new MockProducer<>(true, null, new StringSerializer(), (topic, chunk) -> chunk.toByteArray());
    private final InMemoryIndexerEndPoint endPoint = new InMemoryIndexerEndPoint();
    private final MessageIdGenerator ids = new MessageIdGenerator();
    private IndexerRunner runner;
    private Thread thread;
    /**
     * The next offset to assign. After any sends, offset - 1 is the offset of the last record
     * added.
     */
    private long offset;

    @BeforeEach
    void start() {
        KafkaMessageSource source = new KafkaMessageSource(consumer, producer, TOPIC, "acme", "main");
        // Gives partition 0 a beginning offset of 0, so the earliest reset can resolve.
        consumer.updateBeginningOffsets(Map.of(new TopicPartition(TOPIC, 0), 0L));
        // The last two constructor arguments are null in every test.
        runner = new IndexerRunner(source, endPoint, null, null);
        thread = new Thread(runner);
        thread.start();
    }

    @AfterEach
    void stop() throws InterruptedException {
        runner.stop();
        // Waits at most 5 s for the run loop to end.
        thread.join(5000);
    }

    static Value string(String value) {
        return Value.newBuilder().setString(value).build();
    }

    static Order order(String id, Order.Operation operation, String type, Map<String, Value> attributes, Map<String, Value> parameters) {
        // Parameters always go on the order, but an item is attached only when a type is given. A
        // null type therefore yields an order without an item, as used for the clear,
        // delete-by-query and failing delete orders.
        Order.Builder order = Order.newBuilder().setIdentifier(id).setOperation(operation).putAllParameters(parameters);
        if (type != null) {
            order.setItem(Item.newBuilder().setIdentifier(id).setType(type).putAllAttributes(attributes));
        }
        return order.build();
    }

    static Order put(String id) {
        // A PUT of a "doc" item with a single title attribute, "Title of <id>".
        return order(id, Order.Operation.PUT, "doc", Map.of("title", string("Title of " + id)), Map.of());
    }

    /**
     * Each chunk becomes its own record in partition 0, with a null key and the next offset.
     */
    private void send(Message message, int chunkSize) {
        for (Chunk chunk : ChunkFactory.chunk(LoggerFactory.getLogger(getClass()), message, chunkSize)) {
            consumer.addRecord(new ConsumerRecord<>(TOPIC, 0, offset++, null, chunk));
        }
    }

    private void send(Message.Builder message, int chunkSize) {
        // Every message gets a fresh id from the one shared generator.
        send(message.setIdentifier(ids.generate()).build(), chunkSize);
    }

    private void send(Order... orders) {
        for (Order order : orders) {
            // Each order is sent as its own simple-order message, so each order has its own id and
            // records.
            send(Message.newBuilder().setSimpleOrder(order), 1000);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times, 20 ms apart, which is about 10 s in all, then fails the test.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Waits until every record sent so far is processed and its offset stored. */
    private void awaitProcessed() throws InterruptedException {
        // For example, after three records at offsets 0, 1 and 2, offset is 3, and the wait ends
        // once the stored key reads "2".
        await(() -> String.valueOf(offset - 1).equals(endPoint.getKV("KAFKA_TOPIC_OFFSET_" + TOPIC)));
    }

    @Test
    void putIndexesTheDocument() throws Exception {
        send(put("doc-1"));
        await(() -> endPoint.getDocument("doc-1") != null);
        assertEquals("Title of doc-1", endPoint.getDocument("doc-1").getAttributes().get("title").getStringValue());
    }

    @Test
    void deleteRemovesTheDocument() throws Exception {
        // Three separate messages; the delete removes only doc-1.
        send(put("doc-1"), put("doc-2"), order("doc-1", Order.Operation.DELETE, "doc", Map.of(), Map.of()));
        awaitProcessed();
        assertNull(endPoint.getDocument("doc-1"));
        assertNotNull(endPoint.getDocument("doc-2"));
    }

    @Test
    void transactionIndexesItsOrdersAndProducesANotification() throws Exception {
        // A transaction holding two puts. The NOTIFICATION_TOPIC_NAME parameter names the topic
        // the notification is produced to.
        send(Message.newBuilder().setTransactionOrder(Transaction.newBuilder().addOrders(put("a")).addOrders(put("b"))
                .putTransactionParameters(BusMessageConstants.Transaction.ParameterName.NOTIFICATION_TOPIC_NAME.getId(), string("notifications"))), 1000);
        awaitProcessed();
        assertNotNull(endPoint.getDocument("a"));
        assertNotNull(endPoint.getDocument("b"));

        // The first record produced is the notification. Its chunk payload parses as a whole
        // Message.
        ProducerRecord<String, Chunk> sent = producer.history().get(0);
        assertEquals("notifications", sent.topic());
        Notification notification = Message.parseFrom(sent.value().getSerializedMessage()).getNotification();
        assertEquals(Kind.SUCCESS, notification.getKind());
        assertEquals("DATA_PROCESSED_WITH_SUCCESS", notification.getType());
        // Two items were processed successfully, one per put. "indexunit" carries the "main"
        // passed to the source.
        assertEquals("2", notification.getTarget().getAttributesOrThrow("SuccessfullyProcessedItemsCount"));
        assertEquals("main", notification.getTarget().getAttributesOrThrow("indexunit"));
    }

    @Test
    void failingTransactionOrderIsReportedAndTheOthersIndexed() throws Exception {
        // Collects records from the java.util.logging logger named after LogFailureStrategy. The
        // list is copy-on-write because the runner thread publishes into it while the test thread
        // reads it.
        List<LogRecord> failures = new CopyOnWriteArrayList<>();
        Logger failureLogger = Logger.getLogger(LogFailureStrategy.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                failures.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        failureLogger.addHandler(handler);
        try {
            send(Message.newBuilder().setTransactionOrder(Transaction.newBuilder().addOrders(put("good"))
                    .addOrders(order("bad", Order.Operation.DELETE, null, Map.of(), Map.of()))), 1000);
            awaitProcessed();
        } finally {
            // The handler is removed in finally, so it never stays attached after this test.
            failureLogger.removeHandler(handler);
        }
        assertNotNull(endPoint.getDocument("good"));
        // The good order is still indexed. The failure is logged with an exception whose message
        // names the operation and the order id and ends in a newline.
        assertEquals("Failed to index the operation 'DELETE' of order Id 'bad'\n", failures.get(0).getThrown().getMessage());
    }

    @Test
    void clearEmptiesTheIndexUnit() throws Exception {
        // CLEAR_INDEX_UNIT carries no item, yet it removes the documents indexed before it.
        send(put("doc-1"), order("clear", Order.Operation.CLEAR_INDEX_UNIT, null, Map.of(), Map.of()));
        awaitProcessed();
        assertNull(endPoint.getDocument("doc-1"));
    }

    @Test
    void deleteByQueryRemovesDocumentsOfTheClassStartingWithTheExpression() throws Exception {
        // a/1 and a/2 are "doc" items starting with "a/", so they are deleted. b/1 does not start
        // with the expression. a/3 does, but its class is "other", so it stays too.
        send(put("a/1"), put("a/2"), put("b/1"), order("a/3", Order.Operation.PUT, "other", Map.of(), Map.of()),
                order("query", Order.Operation.DELETE_BY_QUERY, null, Map.of(), Map.of(
                        BusMessageConstants.Order.ParameterName.ITEM_CLASS_NAME.getId(), string("doc"),
                        BusMessageConstants.Order.ParameterName.EXPRESSION.getId(), string("a/"))));
        awaitProcessed();
        assertNull(endPoint.getDocument("a/1"));
        assertNull(endPoint.getDocument("a/2"));
        assertNotNull(endPoint.getDocument("b/1"));
        assertNotNull(endPoint.getDocument("a/3"));
    }

    @Test
    void dataModelClassIsPutThenDeleted() throws Exception {
        // The ITEM_TYPE parameter DATA_MODEL_CLASS makes the order a class definition rather than
        // a document. The id "com.acme.Person" is then looked up as package "com.acme" and name
        // "Person", and the item attributes become its properties.
        Map<String, Value> classParameters = Map.of(BusMessageConstants.Order.ParameterName.ITEM_TYPE.getId(), string("DATA_MODEL_CLASS"));
        send(order("com.acme.Person", Order.Operation.PUT, ClassDefinition.class.getName(), Map.of("name", string("string")), classParameters));
        awaitProcessed();
        ClassDefinition person = (ClassDefinition) endPoint.getTypeDefinition("com.acme", "Person");
        assertEquals(Map.of("name", "string"), person.getProperties());

        send(order("com.acme.Person", Order.Operation.DELETE, ClassDefinition.class.getName(), Map.of(), classParameters));
        awaitProcessed();
        assertNull(endPoint.getTypeDefinition("com.acme", "Person"));
    }

    @Test
    void chunkedMessageIsReassembled() throws Exception {
        // A chunk size of 20 splits the message into several records. The check below requires
        // more than two.
        send(Message.newBuilder().setSimpleOrder(put("big")), 20);
        assertEquals(true, offset > 2);
        awaitProcessed();
        assertEquals("Title of big", endPoint.getDocument("big").getAttributes().get("title").getStringValue());
    }

    @Test
    void resentMessageKeepsTheMessagePolledWithIt() throws Exception {
        Message first = Message.newBuilder().setIdentifier(ids.generate()).setSimpleOrder(put("doc-1")).build();
        send(first, 1000);
        awaitProcessed();
        // A producer retry sends the first message again, polled together with the next one.
        synchronized (consumer) {
            send(first, 1000);
            send(Message.newBuilder().setSimpleOrder(put("doc-2")), 1000);
        }
        awaitProcessed();
        // The repeated first message must not cause doc-2, polled in the same batch, to be
        // dropped.
        assertNotNull(endPoint.getDocument("doc-2"));
    }

    @Test
    void storedKeyValuesHoldTheLastProcessedOffsetAndTheSession() throws Exception {
        send(put("doc-1"), put("doc-2"));
        awaitProcessed();
        // Two records at offsets 0 and 1, so the stored offset is "1".
        assertEquals("1", endPoint.getKV("KAFKA_TOPIC_OFFSET_" + TOPIC));
        // The stored session id equals the end point's up id.
        assertEquals(endPoint.getUpId(), endPoint.getKV(KafkaMessageSource.KV_PAPI_SESSION_ID));
    }

    @Test
    void stopEndsTheRun() throws Exception {
        // stop is called here and again in @AfterEach. The join gives the thread up to 5 s to
        // finish.
        runner.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
