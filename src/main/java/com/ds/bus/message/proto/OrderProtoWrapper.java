/*
 * Exposes a protobuf Order through IOrder, reading each field straight from the wrapped message,
 * which must not be null.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IItem;
import com.ds.bus.message.data.IOrder;
import com.ds.bus.message.data.IOrderVisitor;
import com.ds.bus.message.data.Operation;

import java.io.IOException;
import java.util.Objects;

/**
 * Wraps a protobuf Order; the item and parameters are rewrapped on every call.
 */
public class OrderProtoWrapper implements IOrder {

	private final BusMessageProtos.Order protoOrder;

	public OrderProtoWrapper(final BusMessageProtos.Order protoOrder) {

		this.protoOrder = Objects.requireNonNull(protoOrder, "protoOrder");
	}

	@Override
	public <P, R> R accept(final IOrderVisitor<P, R> visitor, final P parameter) throws IOException {

		// A lone order carries no notifier, so the visitor receives null for it.
		return visitor.visit(this, null, parameter);
	}

	@Override
	public String getIdentifier() {

		return protoOrder.getIdentifier();
	}

	@Override
	public Operation getOperation() {

		// Each protobuf case maps by name onto the matching Operation.
		switch (protoOrder.getOperation()) {
		case PUT:
			return Operation.PUT;

		case DELETE:
			return Operation.DELETE;

		case CLEAR_INDEX_UNIT:
			return Operation.CLEAR_INDEX_UNIT;

		case DELETE_BY_QUERY:
			return Operation.DELETE_BY_QUERY;

		default:
			// Unset or unknown wire values: the order has no operation.
			return null;
		}
	}

	@Override
	public IItem getItem() {

		// Without a set item this returns null instead of the protobuf default instance, so
		// callers must check it.
		return protoOrder.hasItem() ? new ItemProtoWrapper(protoOrder.getItem()) : null;
	}

	@Override
	public String getParameterStringValue(final String name) {

		// The null default tells a missing key apart from a present one, so an absent parameter
		// comes back as null without being wrapped.
		final BusMessageProtos.Value value = protoOrder.getParametersOrDefault(name, null);

		if (value != null) {
			return new ValueProtoWrapper(value).getStringValue();
		}

		return null;
	}

	@Override
	public String toString() {
		return protoOrder.toString();
	}
}
