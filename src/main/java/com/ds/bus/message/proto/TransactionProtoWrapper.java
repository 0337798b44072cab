/*
 * Wraps a protobuf Transaction as an ITransaction. It exposes the identifier, the orders as
 * OrderProtoWrapper instances and the named parameters as IValue wrappers. accept calls the
 * visitor's transaction overload with a null notifier.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IOrder;
import com.ds.bus.message.data.IOrderVisitor;
import com.ds.bus.message.data.ITransaction;
import com.ds.bus.message.data.IValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TransactionProtoWrapper implements ITransaction {
	private final BusMessageProtos.Transaction protoTransaction;

	public TransactionProtoWrapper(final BusMessageProtos.Transaction protoTransaction) {

		this.protoTransaction = Objects.requireNonNull(protoTransaction, "protoTransaction");
	}

	@Override
	public <P, R> R accept(IOrderVisitor<P, R> visitor, final P parameter) throws IOException {

		return visitor.visit(this, null, parameter);
	}

	@Override
	public String getIdentifier() {

		return protoTransaction.getIdentifier();
	}

	@Override
	public List<IOrder> orders() {

		// Builds a new list on each call and keeps the protobuf order of the orders; a transaction
		// with no orders gives an empty list.
		return protoTransaction.getOrdersList().stream().map(OrderProtoWrapper::new).collect(Collectors.toList());
	}

	@Override
	public String getParameterStringValue(String name) {

		// Returns null when the name is absent. When it is present, the result is the
		// ValueProtoWrapper string form, which can itself be null, for example for an unset value
		// or an empty list.
		final BusMessageProtos.Value value = protoTransaction.getTransactionParametersOrDefault(name, null);

		if (value != null) {
			return new ValueProtoWrapper(value).getStringValue();
		}

		return null;
	}

	@Override
	public Map<String, IValue> getParameters() {

		final Map<String, IValue> parameters = new HashMap<>();

		for (final String name : protoTransaction.getTransactionParametersMap().keySet()) {
			// The key comes from the map's own key set, so this lookup finds it.
			parameters.put(name, new ValueProtoWrapper(protoTransaction.getTransactionParametersOrThrow(name)));
		}

		return parameters;
	}
}
