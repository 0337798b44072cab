/*
 * Wires a Kafka consumer and producer of protobuf chunks into a KafkaMessageSource, pairs it with
 * an in-memory end point, and runs an IndexerRunner on its own thread until that thread ends. A
 * shutdown hook asks the runner to stop and then releases the resources in order.
 */
package com.ds.bus.indexer;

import com.ds.bus.indexer.endpoint.InMemoryIndexerEndPoint;
import com.ds.bus.indexer.source.kafka.KafkaMessageSource;
import com.ds.bus.message.BusMessageProtos;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an {@link IndexerRunner} reading a Kafka topic into the in-memory index end point.
 * Arguments: bootstrap servers, topic, tenant name, index unit name.
 */
public class IndexerMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexerMain.class);

    public static void main(final String[] args) throws Exception {
        // Exactly four arguments are needed; any other count prints the usage and exits with
        // status 2.
        if (args.length != 4) {
            System.err.println("Usage: IndexerMain <bootstrap servers> <topic> <tenant name> <index unit name>");
            System.exit(2);
        }
        final String bootstrapServers = args[0];
        final String topic = args[1];

        final Properties consumerProperties = new Properties();
        consumerProperties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // The group id joins tenant and index unit, e.g. tenant acme and unit docs give
        // "indexer-acme-docs", so each pair keeps its own committed offsets.
        consumerProperties.put(ConsumerConfig.GROUP_ID_CONFIG, "indexer-" + args[2] + "-" + args[3]);
        // Auto commit is off, so offsets move only when something commits them explicitly.
        consumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // A group with no committed offset starts from the beginning of the topic rather than only
        // new records.
        consumerProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        final KafkaConsumer<String, BusMessageProtos.Chunk> consumer = new KafkaConsumer<>(consumerProperties,
                new StringDeserializer(), (dataTopic, data) -> {
                    try {
                        // Null record values stay null; a malformed payload becomes a Kafka
                        // SerializationException, which surfaces from the consumer's poll.
                        return data == null ? null : BusMessageProtos.Chunk.parseFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        throw new SerializationException(e);
                    }
                });

        final Properties producerProperties = new Properties();
        producerProperties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // Values are written as the chunk's protobuf bytes, the same form the consumer's
        // deserializer parses.
        final KafkaProducer<String, BusMessageProtos.Chunk> producer = new KafkaProducer<>(producerProperties,
                new StringSerializer(), (dataTopic, chunk) -> chunk.toByteArray());

        final KafkaMessageSource source = new KafkaMessageSource(consumer, producer, topic, args[2], args[3]);
        final InMemoryIndexerEndPoint endPoint = new InMemoryIndexerEndPoint();
        final IndexerRunner runner = new IndexerRunner(source, endPoint, null, null);
        final Thread thread = new Thread(runner, "indexer-" + topic);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Stopping the indexer");
            runner.stop();
            try {
                // Waiting for the runner's thread before closing keeps the source and end point
                // open while the loop may still use them.
                thread.join();
                source.close();
                endPoint.close();
            } catch (Exception e) {
                // A failure here is only logged, so the JVM still goes on shutting down.
                LOGGER.error("Failed to stop the indexer", e);
            }
        }));
        thread.start();
        LOGGER.info("Indexer started on topic '{}' [tenant='{}', indexUnit='{}']", topic, args[2], args[3]);
        // Keeps main alive until the runner's thread ends.
        thread.join();
    }
}
