/*
 * Sorts visited items into four lists: orders by PUT or DELETE operation, transactions, and
 * notifications. A transaction is recorded and then each of its orders is handed back to this same
 * visitor, so those orders also land in the put or delete list. The getters return read-only views
 * over the live lists.
 */
package com.ds.bus.message.data;

import com.ds.bus.indexer.IndexingNotifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderClassifier implements IOrderVisitor<Void, Void> {

    private final List<IOrder> putOrders;
    private final List<IOrder> deleteOrders;
    private final List<ITransaction> transactions;
    private final List<INotification> notifications;

    public OrderClassifier() {
        this.putOrders = new ArrayList<>();
        this.deleteOrders = new ArrayList<>();
        this.transactions = new ArrayList<>();
        this.notifications = new ArrayList<>();
    }

    public List<IOrder> getDeleteOrders() {
        return Collections.unmodifiableList(this.deleteOrders);
    }

    public List<IOrder> getPutOrders() {
        return Collections.unmodifiableList(this.putOrders);
    }

    public List<ITransaction> getTransactionOrders() {
        return Collections.unmodifiableList(this.transactions);
    }

    public List<INotification> getNotifications() {
        return Collections.unmodifiableList(this.notifications);
    }

    @Override
    public Void visit(IOrder value, IndexingNotifier notifier, Void param) {
        // Only PUT and DELETE are handled; any other operation throws
        // UnsupportedOperationException before the order is stored.
        switch (value.getOperation()) {
        case PUT:
            this.putOrders.add(value);
            break;
        case DELETE:
            this.deleteOrders.add(value);
            break;
        default:
            throw new UnsupportedOperationException(value.getOperation().toString());
        }

        return null;
    }

    @Override
    public Void visit(ITransaction value, IndexingNotifier notifier, Void param) throws IOException {
        // The transaction is stored before its orders are visited, so it stays recorded even if
        // one of them throws partway through.
        this.transactions.add(value);
        // Retrieve orders from the transaction
        for (IOrder order : value.orders()) {
            order.accept(this, param);
        }
        return null;
    }

    @Override
    public Void visit(INotification value, IndexingNotifier notifier, Void param) throws IOException {
        this.notifications.add(value);
        return null;
    }

}
