/*
 * Splits a protobuf Message into Chunk records whose payloads are consecutive slices of its
 * serialized bytes. Each chunk carries the message identifier, its zero-based position and the
 * total count, so a receiver can put the bytes back together. The two-argument form supplies a
 * default slice size, and a private helper formats byte counts for the log lines.
 */
package com.ds.bus.message;

import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Factory class to get messages chunk list.
 */
public class ChunkFactory {

    /**
     * Maximum payload bytes per chunk when the caller gives no size; a serialized message strictly
     * smaller than this stays in a single chunk.
     */
    private static final int DEFAULT_CHUNK_MAX_SIZE_IN_BYTES = 999000;

    /**
     * Chunk factory static method.
     * 
     * @param logger the sender logger
     * @param message message to chunk
     * @return A list of messages chunk
     */
    public static List<Chunk> chunk(Logger logger, Message message) {
        return chunk(logger, message, DEFAULT_CHUNK_MAX_SIZE_IN_BYTES);
    }

    /**
     * Chunk factory static method.
     * 
     * @param logger the sender logger
     * @param message message to chunk
     * @param chunkMaxSizeInBytes chunk max size in bytes
     * @return A list of messages chunk containing the chunk message list
     */
    public static List<Chunk> chunk(Logger logger, Message message, int chunkMaxSizeInBytes) {
        // Zero would divide by zero when counting chunks and would keep the slicing loop from
        // advancing, so only positive sizes are accepted.
        if (chunkMaxSizeInBytes <= 0) {
            throw new IllegalArgumentException("chunkMaxSizeInBytes MUST BE greater than 0");
        }

        List<Chunk> result = new ArrayList<>();
        Chunk.Builder chunkBuilder = Chunk.newBuilder();

        final String messageId = message.getIdentifier();
        // The message is serialized once, and every chunk takes its payload from this one
        // ByteString.
        final ByteString serializeMessage = message.toByteString();

        if (logger.isTraceEnabled()) {
            logger.trace("Chunk Message '{}' [size='{}']", messageId, bytesToString(serializeMessage.size()));
        }

        // Create chunk for messageChunk
        if (serializeMessage.size() < chunkMaxSizeInBytes) {
            logger.trace("Message size is less than chunk max value, create only one chunk");

            chunkBuilder.setIdentifier(messageId);
            chunkBuilder.setSerializedMessage(serializeMessage);
            chunkBuilder.setChunkId(0);
            chunkBuilder.setNbChunks(1);
            result.add(chunkBuilder.build());
            return result;
        }

        // Type and identifier are read only for the info log, and they stay "unknown" unless the
        // message holds a simple order with an item.
        String messageType = "unknown";
        String messageIdentifier = "unknown";
        if (message.hasSimpleOrder() && message.getSimpleOrder().hasItem()) {
            messageType = message.getSimpleOrder().getItem().getType();
            messageIdentifier = message.getSimpleOrder().getItem().getIdentifier();
        }

        logger.info("Message size for item id : '{}' and type : '{}' is higher than chunk max value, create several chunks [size='{}', chunkMaxSize='{}']",
                messageIdentifier,
                messageType,
                bytesToString(serializeMessage.size()),
                bytesToString(chunkMaxSizeInBytes));

        int messageSize = serializeMessage.size();
        // Ceiling division: with the default 999000 and a 2,500,000-byte message, there are 2 full
        // chunks plus a 502000-byte remainder, so 3 chunks.
        int numberOfChunks = (messageSize / chunkMaxSizeInBytes) + (messageSize % chunkMaxSizeInBytes == 0 ? 0 : 1);
        // For that example the slices are [0, 999000), [999000, 1998000) and [1998000, 2500000),
        // with index 0, 1 and 2; the cap below shortens only the last slice.
        for (int start = 0, index = 0; start < messageSize; start += chunkMaxSizeInBytes, index++) {
            int end = start + chunkMaxSizeInBytes;
            if (end > messageSize) {
                end = messageSize;
            }
            chunkBuilder.setIdentifier(messageId);
            chunkBuilder.setChunkId(index);
            chunkBuilder.setNbChunks(numberOfChunks);
            chunkBuilder.setSerializedMessage(serializeMessage.substring(start, end));
            result.add(chunkBuilder.build());
            // The builder is reused across passes, so it is reset after each build.
            chunkBuilder.clear();
        }

        return result;
    }

    /**
     * Uses 1000-based units and truncates to three fractional digits: 1,234,567 gives 1234567 /
     * 1000000 = 1 and (1234567 / 1000) % 1000 = 234, so "1.234MB", while counts under 1000 print
     * as plain bytes such as "512B".
     */
    private static final String bytesToString(long length) {
        if (length < 1000L) {
            return Long.toString(length) + "B";
        }

        if (length < 1000L * 1000L) {
            return String.format("%d.%03dKB", length / 1000L, length % 1000L);
        }

        if (length < 1000L * 1000L * 1000L) {
            return String.format("%d.%03dMB", length / (1000L * 1000L), (length / 1000L) % 1000L);
        }

        if (length < 1000L * 1000L * 1000L * 1000L) {
            return String.format("%d.%03dGB", length / (1000L * 1000L * 1000L), (length / (1000L * 1000L)) % 1000L);
        }

        if (length < 1000L * 1000L * 1000L * 1000L * 1000L) {
            return String.format("%d.%03dTB", length / (1000L * 1000L * 1000L * 1000L), (length / (1000L * 1000L * 1000L)) % 1000L);
        }

        if (length < 1000L * 1000L * 1000L * 1000L * 1000L * 1000L) {
            return String.format("%d.%03dPB", length / (1000L * 1000L * 1000L * 1000L * 1000L), (length / (1000L * 1000L * 1000L * 1000L)) % 1000L);
        }

        return String.format("%d.%03dEB", length / (1000L * 1000L * 1000L * 1000L * 1000L * 1000L), (length / (1000L * 1000L * 1000L * 1000L * 1000L)) % 1000L);
    }

    /**
     * Private constructor prevents instantiation of this utility class.
     */
    private ChunkFactory() {
        // Nothing to do here
    }
}
