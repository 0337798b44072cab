/*
 * Presents a protobuf Item through IItem. The identifier and type pass straight through, and the
 * attribute map is turned into IValue wrappers on request.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IItem;
import com.ds.bus.message.data.IValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ItemProtoWrapper implements IItem {

	private final BusMessageProtos.Item protoItem;

	public ItemProtoWrapper(final BusMessageProtos.Item protoItem) {

		this.protoItem = Objects.requireNonNull(protoItem, "protoItem");

	}

	@Override
	public Map<String, IValue> getAttributes() {

		// A new HashMap is built on every call, so callers may change the result without touching
		// the immutable protobuf message; an item with no attributes yields an empty map.
		final Map<String, IValue> attributes = new HashMap<>();

		for (final String name : protoItem.getAttributesMap().keySet()) {
			attributes.put(name, new ValueProtoWrapper(protoItem.getAttributesOrDefault(name, null)));
		}

		return attributes;
	}

	@Override
	public String getIdentifier() {

		return protoItem.getIdentifier();
	}

	@Override
	public String getType() {

		return protoItem.getType();
	}

	@Override
	public String toString() {
		return protoItem.toString();
	}
}
