/*
 * Adapts a protobuf ValueList to IValueList, wrapping each element in a ValueProtoWrapper on
 * request.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IValue;
import com.ds.bus.message.data.IValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ValueListProtoWrapper implements IValueList {

	private final BusMessageProtos.ValueList list;

	public ValueListProtoWrapper(final BusMessageProtos.ValueList list) {

		this.list = Objects.requireNonNull(list, "list");
	}

	@Override
	public List<IValue> getValues() {

		// A new list is built on each call in the protobuf element order; an empty protobuf list
		// yields an empty list.
		final List<IValue> values = new ArrayList<>();

		for (final BusMessageProtos.Value value : list.getValuesList()) {
			values.add(new ValueProtoWrapper(value));
		}

		return values;
	}
}
