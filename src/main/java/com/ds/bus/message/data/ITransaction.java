package com.ds.bus.message.data;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A list of orders processed together, with parameters shared by all of them.
 */
public interface ITransaction {

    String getIdentifier();

    List<IOrder> orders();

    /**
     * Shared parameters apply to every order in orders(); null when absent.
     */
    String getParameterStringValue(String name);

    Map<String, IValue> getParameters();

    <P, R> R accept(IOrderVisitor<P, R> visitor, P parameter) throws IOException;
}
