/*
 * Checks that a message holding one PUT order comes back unchanged after being cut into chunks and
 * rebuilt. putMessage builds the protobuf message, ChunkFactory.chunk splits it, and
 * MessageBuilder reassembles the wrapped chunks. The test then compares the result with the
 * wrapped original and reads the order back through its wrapper.
 */
package com.ds.bus.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ds.bus.indexer.MessageBuilder;
import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.ds.bus.message.data.IChunk;
import com.ds.bus.message.data.IMessage;
import com.ds.bus.message.data.IOrder;
import com.ds.bus.message.data.Operation;
import com.ds.bus.message.proto.ChunkProtoWrapper;
import com.ds.bus.message.proto.MessageProtoWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class MessageRoundTripTest {

    /**
     * Builds a message with the given id whose simple order puts an item of type doc, with itemId
     * as the identifier of both order and item. The item carries a string attribute title and an
     * integer attribute size.
     */
    static Message putMessage(String id, String itemId) {
        return Message.newBuilder().setIdentifier(id)
                .setSimpleOrder(BusMessageProtos.Order.newBuilder().setIdentifier(itemId)
                        .setOperation(BusMessageProtos.Order.Operation.PUT)
                        .setItem(BusMessageProtos.Item.newBuilder().setIdentifier(itemId).setType("doc")
                                .putAttributes("title", BusMessageProtos.Value.newBuilder().setString("Hello").build())
                                .putAttributes("size", BusMessageProtos.Value.newBuilder().setInteger(42).build())))
                .build();
    }

    @Test
    void simplePutOrderGoesThroughChunksAndComesBackEqual() throws Exception {
        Message message = putMessage("m-1", "doc-1");
        List<Chunk> chunks = ChunkFactory.chunk(LoggerFactory.getLogger(getClass()), message);

        MessageBuilder builder = new MessageBuilder();
        // Each chunk is wrapped in a ChunkProtoWrapper before being handed over. The explicit type
        // witness makes the collected list a List<IChunk> rather than a List<ChunkProtoWrapper>.
        builder.withChunks(chunks.stream().map(ChunkProtoWrapper::new).collect(Collectors.<IChunk>toList()));
        List<IMessage> built = builder.tryBuildMessages();

        // Comparing with a one-element list checks both that the chunks yield exactly one message
        // and that it equals the wrapped original, by MessageProtoWrapper's equality.
        assertEquals(List.of(new MessageProtoWrapper(message)), built);
        IOrder order = ((MessageProtoWrapper) built.get(0)).toSimpleOrder();
        assertEquals(Operation.PUT, order.getOperation());
        assertEquals("doc-1", order.getItem().getIdentifier());
        assertEquals("Hello", order.getItem().getAttributes().get("title").getStringValue());
        assertEquals(42, order.getItem().getAttributes().get("size").getValue());
    }
}
