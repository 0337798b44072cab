package com.ds.bus.message.data;

import java.io.IOException;

/**
 * A complete bus message, holding one order, transaction or notification.
 */
public interface IMessage {

    /**
     * All chunks of this message carry this same identifier.
     */
    String getIdentifier();

    <P, R> R accept(IOrderVisitor<P, R> visitor, P parameter) throws IOException;
}
