package com.ds.bus.indexer;

/**
 * Statistics about messages processed from a message order sequence.
 */
public class IndexerProcessingStats {

    /**
     * Plain ints with no synchronisation; the counters are meant for use from a single thread.
     */
    private int putOrderCount = 0;
    private int deleteOrderCount = 0;
    private int transactionOrderCount = 0;

    /**
     * Get number of put orders processed.
     *
     * @return the number of processed orders.
     */
    public int getPutOrderCount() {
        return putOrderCount;
    }

    /**
     * Increase {@link #getPutOrderCount() specific order counter} and fetch its updated value.
     *
     * @return the updated number of processed orders.
     */
    public int increasePutOrderCountAndGet() {
        putOrderCount++;
        return putOrderCount;
    }

    /**
     * Get number of delete orders processed.
     *
     * @return the number of processed orders.
     */
    public int getDeleteOrderCount() {
        return deleteOrderCount;
    }

    /**
     * Increase {@link #getDeleteOrderCount() specific order counter} and fetch its updated value.
     *
     * @return the updated number of processed orders.
     */
    public int increaseDeleteOrderCountAndGet() {
        deleteOrderCount++;
        return deleteOrderCount;
    }

    /**
     * Get number of transaction orders processed.
     *
     * @return the number of processed orders.
     */
    public int getTransactionOrderCount() {

        return transactionOrderCount;
    }

    /**
     * Increase transaction order counter and fetch its updated value; a positive count makes the
     * runner flush and commit after each batch.
     */
    public int increaseTransactionOrderCountAndGet() {
        transactionOrderCount++;
        return transactionOrderCount;
    }

}
