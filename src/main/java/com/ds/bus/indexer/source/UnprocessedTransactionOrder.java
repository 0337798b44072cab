/*
 * Immutable pair that holds an order left unprocessed together with the exception raised for it;
 * both values are set once in the constructor and returned unchanged.
 */
package com.ds.bus.indexer.source;

import com.ds.bus.message.data.IOrder;

public class UnprocessedTransactionOrder {
    private final IOrder swallowedOrder;
    private final Exception swallowedException;

    public UnprocessedTransactionOrder(IOrder swallowedOrder, Exception swallowedException) {
        this.swallowedException = swallowedException;
        this.swallowedOrder = swallowedOrder;
    }

    public Exception getException() {
        return this.swallowedException;
    }

    public IOrder getOrder() {
        return this.swallowedOrder;
    }
}
