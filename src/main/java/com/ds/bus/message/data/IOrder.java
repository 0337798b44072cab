package com.ds.bus.message.data;

import java.io.IOException;

/**
 * An operation on one item.
 */
public interface IOrder {

    String getIdentifier();

    /**
     * @return the operation, or <code>null</code> when the order has none
     */
    Operation getOperation();

    /**
     * May be null: OrderProtoWrapper returns null when the order has no item.
     */
    IItem getItem();

    /**
     * @return the parameter rendered as text, or <code>null</code> when absent
     */
    String getParameterStringValue(String name);

    <P, R> R accept(IOrderVisitor<P, R> visitor, P parameter) throws IOException;
}
