/*
 * Wraps a protobuf Message whose order field holds one of three variants: a simple order, a
 * transaction or a notification. accept checks which variant is set, wraps it in the matching
 * wrapper and calls the visitor overload for that wrapper type. The toX methods let callers unwrap
 * one variant directly. Equality and hashing delegate to the protobuf message, so two wrappers are
 * equal when their messages carry the same content.
 */
package com.ds.bus.message.proto;

import com.ds.bus.indexer.IndexingNotifier;
import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IMessage;
import com.ds.bus.message.data.INotification;
import com.ds.bus.message.data.IOrder;
import com.ds.bus.message.data.IOrderVisitor;
import com.ds.bus.message.data.ITransaction;

import java.io.IOException;
import java.util.Objects;

public class MessageProtoWrapper implements IMessage {

	private final BusMessageProtos.Message protoMessage;

	public MessageProtoWrapper(final BusMessageProtos.Message protoMessage) {

		this.protoMessage = Objects.requireNonNull(protoMessage, "protoMessage");
	}

	@Override
	public <P, R> R accept(final IOrderVisitor<P, R> visitor, final P parameter) throws IOException {

		// A fresh notifier is created for each call, handed to whichever visit overload runs, and
		// then used once more after the visit.
		final IndexingNotifier notifier = new IndexingNotifier();

		final R response;

		switch (protoMessage.getOrderCase()) {
		case SIMPLE_ORDER:

			response = visitor.visit(new OrderProtoWrapper(protoMessage.getSimpleOrder()), notifier, parameter);
			break;

		case TRANSACTION_ORDER:

			response = visitor.visit(new TransactionProtoWrapper(protoMessage.getTransactionOrder()), notifier,
					parameter);
			break;

		case NOTIFICATION:

			response = visitor.visit(new NotificationProtoWrapper(protoMessage.getNotification()), notifier, parameter);
			break;

		case ORDER_NOT_SET:
		default:

			// An unset order field, or any variant not listed, ends here, so the visitor is never
			// called and the notifier is never used.
			throw new UnsupportedOperationException("No order case defined for message " + protoMessage);
		}

		// This runs only after the visitor returns normally; if visit throws, the exception skips
		// it.
		notifier.produceNotificationToKafka();

		return response;
	}

	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof MessageProtoWrapper)) {
			return false;
		}

		final MessageProtoWrapper other = (MessageProtoWrapper) obj;

		return this.protoMessage.equals(other.protoMessage);
	}

	@Override
	public String getIdentifier() {

		return protoMessage.getIdentifier();
	}

	/**
	 * Each toX method wraps the matching variant in a new wrapper on every call and throws
	 * RuntimeException when another variant is set.
	 */
	public IOrder toSimpleOrder() {

		if (protoMessage.getOrderCase() == BusMessageProtos.Message.OrderCase.SIMPLE_ORDER) {
			return new OrderProtoWrapper(protoMessage.getSimpleOrder());
		}

		throw new RuntimeException("Message is not a simple order");
	}

	public ITransaction toTransactionOrder() {

		if (protoMessage.getOrderCase() == BusMessageProtos.Message.OrderCase.TRANSACTION_ORDER) {
			return new TransactionProtoWrapper(protoMessage.getTransactionOrder());
		}

		throw new RuntimeException("Message is not a transaction order");
	}

	public INotification toNotificationOrder() {

		if (protoMessage.getOrderCase() == BusMessageProtos.Message.OrderCase.NOTIFICATION) {
			return new NotificationProtoWrapper(protoMessage.getNotification());
		}

		throw new RuntimeException("Message is not a notification order");
	}

	@Override
	public int hashCode() {

		final int prime = 31;

		int result = 1;

		// Gives 31 plus the message hash; a message hash of 5 yields 36, so equal messages keep
		// equal hash codes as equals requires.
		result = prime * result + protoMessage.hashCode();

		return result;
	}

	@Override
	public String toString() {
		return protoMessage.toString();
	}
}
