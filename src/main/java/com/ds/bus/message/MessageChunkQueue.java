package com.ds.bus.message;

import com.ds.bus.message.BusMessageProtos.Chunk;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Message chunk blocking queue.
 */
public class MessageChunkQueue {
    /**
     * The queue is bounded. Once 1000 chunks are waiting, put blocks until a consumer drains it.
     */
    private static final int MESSAGE_QUEUE_SIZE = 1000;
    /**
     * The poison is recognised by value equality, not identity. Any chunk with this identifier and
     * every other field left unset counts as poison.
     */
    private static final Chunk POISON;
    static {
        Chunk.Builder chunkBuilder = Chunk.newBuilder();
        chunkBuilder.setIdentifier("__MESSAGE_CHUNK_QUEUE_POISON__");
        POISON = chunkBuilder.build();
    }

    private final BlockingQueue<Chunk> messageQueue = new ArrayBlockingQueue<>(MESSAGE_QUEUE_SIZE);

    /**
     * Removes all available chunks from this queue and adds them to the given collection.
     * 
     * @param buffer the collection transferred elements should be added to
     * @param maxElements the maximum number of elements to transfer
     * @return the number of elements transferred
     */
    public int drainTo(Collection<? super Chunk> buffer, int maxElements) {
        // Does not block. Returns 0 when the queue is empty.
        return this.messageQueue.drainTo(buffer, maxElements);
    }

    /**
     * Check if the input chunk is a poison.
     * 
     * @param message check if the input message is a poison
     * @return check result
     */
    public boolean isPoison(Chunk message) {
        return POISON.equals(message);
    }

    /**
     * Add a poison into the queue.
     * 
     * @throws InterruptedException
     */
    public void poison() throws InterruptedException {
        // Goes through the blocking put. It waits when the queue is full and reaches consumers
        // only after every chunk queued before it.
        put(POISON);
    }

    /**
     * Retrieve (and remove) the head of the queue, waiting up to the specified wait time if necessary for an chunk to become available.
     * 
     * @param timeout the maximum time to wait
     * @param unit the time unit of the timeout argument
     * @return an chunk or {@code null} if the specified waiting time elapses before an chunk is available
     * @throws InterruptedException
     */
    public Chunk poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null when the timeout passes with nothing queued. Callers must check for that
        // before calling isPoison.
        return this.messageQueue.poll(timeout, unit);
    }

    /**
     * Inserts the specified element into this queue, waiting if necessary for space to become available.
     * 
     * @param chunk the element to add
     * @throws InterruptedException
     */
    public void put(Chunk chunk) throws InterruptedException {
        this.messageQueue.put(chunk);
    }

}
