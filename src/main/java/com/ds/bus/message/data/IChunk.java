package com.ds.bus.message.data;

import com.google.protobuf.ByteString;

/**
 * One numbered part of a serialized message; all chunks of a message share its identifier.
 */
public interface IChunk {

    String getIdentifier();

    /**
     * Numbers this part within the getNbChunk parts of its message.
     */
    int getChunkId();

    int getNbChunk();

    ByteString getSerializedMessage();
}
