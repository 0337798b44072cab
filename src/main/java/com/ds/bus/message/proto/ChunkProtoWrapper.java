/*
 * Exposes a protobuf Chunk message through the IChunk interface as a read-only view. Each getter
 * hands the call straight to the wrapped message, with no copying or conversion.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IChunk;
import com.google.protobuf.ByteString;

import java.util.Objects;

public class ChunkProtoWrapper implements IChunk {
	private final BusMessageProtos.Chunk protoChunk;

	public ChunkProtoWrapper(final BusMessageProtos.Chunk protoChunk) {

		// A null message is rejected here, so every getter can dereference the field without
		// checks.
		this.protoChunk = Objects.requireNonNull(protoChunk, "protoChunk");

	}

	@Override
	public int getChunkId() {

		return this.protoChunk.getChunkId();
	}

	@Override
	public String getIdentifier() {

		return this.protoChunk.getIdentifier();
	}

	@Override
	public int getNbChunk() {

		return this.protoChunk.getNbChunks();
	}

	@Override
	public ByteString getSerializedMessage() {

		return this.protoChunk.getSerializedMessage();
	}

	@Override
	public String toString() {
		return protoChunk.toString();
	}
}
