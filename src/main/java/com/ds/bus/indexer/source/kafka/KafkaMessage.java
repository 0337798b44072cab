/*
 * Adapts a Kafka consumer record whose value is a protobuf chunk to IChunk. The identifier, chunk
 * index, chunk count and payload are read from the record value on each call. The record itself
 * stays available so the source can later read its topic and offset.
 */
package com.ds.bus.indexer.source.kafka;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IChunk;
import com.google.protobuf.ByteString;

import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class KafkaMessage implements IChunk {
    private final ConsumerRecord<String, BusMessageProtos.Chunk> record;

    public KafkaMessage(ConsumerRecord<String, BusMessageProtos.Chunk> record) {
        // A null record is rejected here, so every getter can dereference it.
        this.record = Objects.requireNonNull(record, "record");
    }

    public ConsumerRecord<String, BusMessageProtos.Chunk> getConsumerRecord() {
        return this.record;
    }

    @Override
    public String getIdentifier() {
        return this.record.value().getIdentifier();
    }

    @Override
    public int getChunkId() {
        return this.record.value().getChunkId();
    }

    @Override
    public int getNbChunk() {
        return this.record.value().getNbChunks();
    }

    @Override
    public ByteString getSerializedMessage() {
        return this.record.value().getSerializedMessage();
    }
}
