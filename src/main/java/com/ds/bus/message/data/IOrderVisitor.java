package com.ds.bus.message.data;

import com.ds.bus.indexer.IndexingNotifier;

import java.io.IOException;

/**
 * Visits the content of a message. The notifier may be <code>null</code> when the visit does not
 * start from a message.
 *
 * @param <P> the parameter type
 * @param <R> the result type
 */
public interface IOrderVisitor<P, R> {

    /**
     * One overload per content kind; accept picks it, so a new kind needs a new method here and in
     * every visitor.
     */
    R visit(IOrder order, IndexingNotifier notifier, P parameter) throws IOException;

    R visit(ITransaction transaction, IndexingNotifier notifier, P parameter) throws IOException;

    R visit(INotification notification, IndexingNotifier notifier, P parameter) throws IOException;
}
