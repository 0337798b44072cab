/*
 * Gathers incoming chunks per message identifier until every slot is filled, then joins the
 * payloads in chunk order and parses them back into a protobuf Message wrapped as an IMessage.
 * Each identifier maps to an array indexed by chunk id. add fills the slots, and
 * getAndRemoveAllCompleted sweeps the map, returning and removing complete entries while partial
 * ones wait for a later sweep. A helper builds SHA-1 based dumps of the chunks for the trace and
 * error logs.
 */
package com.ds.bus.message.data;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.proto.MessageProtoWrapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkStore.class);

    /**
     * LinkedHashMap keeps identifiers in first-arrival order, so the sweep returns completed
     * messages in that order; compute on an existing key does not move it.
     */
    private final Map<String, IChunk[]> chunksStore;

    public ChunkStore() {
        this.chunksStore = new LinkedHashMap<>();
    }

    public void add(IChunk chunk) {
        // These checks reject a chunk before it touches the map: an empty id, a count below 1, or
        // a chunk id outside 0 to nbChunk - 1.
        if (chunk.getIdentifier() == null || chunk.getIdentifier().length() == 0) {
            throw new IllegalArgumentException("Invalid chunk identifier: '" + chunk.toString() + "'");
        }
        if (chunk.getNbChunk() < 1) {
            throw new IllegalArgumentException("Invalid chunk: nbChunk MUST BE greater than or equals to 1: '" + chunk.toString() + "'");
        }
        if (chunk.getChunkId() < 0 || chunk.getChunkId() >= chunk.getNbChunk()) {
            throw new IllegalArgumentException("Invalid chunk id: '" + chunk.toString() + "'");
        }

        // The first chunk to arrive for an identifier fixes the array length, and later chunks
        // index into that array, so they must carry the same count. A repeated chunk id is logged,
        // and the newer chunk replaces the older one.
        this.chunksStore.compute(chunk.getIdentifier(), (key, value) -> {
            IChunk[] result = value;
            if (result == null) {
                result = new IChunk[chunk.getNbChunk()];
            }
            if (result[chunk.getChunkId()] != null) {
                LOGGER.warn("Chunk '{}' has already been added for message '{}'", chunk.getChunkId(), chunk.getIdentifier());
            }

            result[chunk.getChunkId()] = chunk;
            return result;
        });
    }

    /**
     * Walks the entries with an explicit iterator so that complete ones can be removed during the
     * walk. An exception for one entry is logged with the chunk dump and the sweep goes on, so one
     * bad message does not hold back the rest.
     */
    public List<IMessage> getAndRemoveAllCompleted() throws InvalidProtocolBufferException {
        List<IMessage> result = new ArrayList<>();
        final Iterator<Map.Entry<String, IChunk[]>> it = this.chunksStore.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IChunk[]> entry = it.next();
            ByteString serializedMsg = null;
            try {
                boolean complete = isComplete(entry.getValue());
                if (complete) {
                    if (entry.getValue().length > 1) {
                        // Concatenates the payloads in array order, which is chunk id order,
                        // restoring the bytes as they were sliced; a lone chunk is used as is.
                        serializedMsg = ByteString.copyFrom(Arrays.asList(entry.getValue()).stream().map(content -> content.getSerializedMessage()).collect(Collectors.toList()));
                    } else {
                        serializedMsg = entry.getValue()[0].getSerializedMessage();
                    }
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Message '{}' is '{}':{}{}", entry.getKey(), complete ? "complete" : "incomplete", System.lineSeparator(), createChunksDebugString(entry.getKey(),
                            entry.getValue(),
                            serializedMsg));
                }
                if (complete) {
                    // All message chunks are here, so add the message to the result
                    it.remove();
                    LOGGER.trace("Removed complete message '{}'", entry.getKey());
                    result.add(new MessageProtoWrapper(BusMessageProtos.Message.parseFrom(serializedMsg)));
                }
            } catch (Exception e) {
                LOGGER.error("An error happened while deserializing message '{}': '{}'{}{}", entry.getKey(), e.getMessage(), System.lineSeparator(),
                        createChunksDebugString(entry.getKey(), entry.getValue(), serializedMsg), e);
            }
        }
        return result;
    }

    boolean isComplete(String messageIdentifier) {
        // For an identifier with no chunks yet, the null-check in the overload below throws
        // NullPointerException.
        return isComplete(this.chunksStore.get(messageIdentifier));
    }

    /**
     * Complete means no slot is null; for a three-chunk message with ids 0 and 2 stored, slot 1 is
     * null and this returns false.
     */
    boolean isComplete(IChunk[] chunks) {
        Objects.requireNonNull(chunks, "chunks");
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i] == null) {
                return false;
            }
        }
        return true;
    }

    IMessage getAndRemove(String messageIdentifier) throws InvalidProtocolBufferException {
        Objects.requireNonNull(messageIdentifier, "identifier");
        // Removes the entry before parsing and does not check completeness, so it must only be
        // called on a complete entry; a null slot would fail in the payload mapping after the
        // entry is already gone.
        IChunk[] chunks = this.chunksStore.remove(messageIdentifier);
        if (chunks == null) {
            throw new IllegalStateException("Missing chunks for identifier '" + messageIdentifier + "'");
        }
        return new MessageProtoWrapper(BusMessageProtos.Message.parseFrom(ByteString.copyFrom(Arrays.asList(chunks).stream().map(content -> content.getSerializedMessage()).collect(Collectors.toList()))));
    }

    /**
     * Prints each slot as Chunk-<id>-[position/total] with its fields and a SHA-1 of its payload,
     * or as NULL when that chunk has not arrived (e.g. Chunk-m1-[2/3]=NULL). The digest of the
     * joined message bytes is appended when they were built, and the per-chunk digest lines are
     * left out when SHA-1 is unavailable.
     */
    private final static String createChunksDebugString(final String itemIdentifier, final IChunk[] chunks, ByteString msgBytes) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            md = null;
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < chunks.length; i++) {
            if (result.length() > 0) {
                result.append(System.lineSeparator());
            }
            IChunk chunk = chunks[i];
            result.append("Chunk-");
            result.append(itemIdentifier);
            result.append("-[");
            // The position is one-based here, while the chunk id printed below is zero-based.
            result.append(i + 1);
            result.append("/");
            result.append(chunks.length);
            result.append("]=");
            if (chunk != null) {
                result.append("{");
                result.append(System.lineSeparator());
                result.append("\tid='");
                result.append(chunk.getChunkId());
                result.append("'");
                result.append(System.lineSeparator());
                result.append("\tnbChunk='");
                result.append(chunk.getNbChunk());
                result.append("'");
                result.append(System.lineSeparator());
                result.append("\tidentifier='");
                result.append(chunk.getIdentifier());
                result.append("'");
                result.append(System.lineSeparator());
                if (md != null) {
                    md.reset();
                    md.update(chunk.getSerializedMessage().toByteArray());
                    result.append("\tserializedMsgSHA1='");
                    result.append(Hex.encodeHexString(md.digest()));
                    result.append("'");
                    result.append(System.lineSeparator());
                }
                result.append("}");
            } else {
                result.append("NULL");
            }
        }

        if (msgBytes != null) {
            if (result.length() > 0) {
                result.append(System.lineSeparator());
            }
            md.reset();
            md.update(msgBytes.toByteArray());
            result.append("MessageBytesSHA1=");
            result.append(Hex.encodeHexString(md.digest()));
            result.append("'");
        }

        return result.toString();
    }

}
