/*
 * Adapts a protobuf ValueMap to IValueMap, turning each string-keyed protobuf value into a
 * ValueProtoWrapper.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IValue;
import com.ds.bus.message.data.IValueMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ValueMapProtoWrapper implements IValueMap {

	private final BusMessageProtos.ValueMap map;

	public ValueMapProtoWrapper(BusMessageProtos.ValueMap map) {
		super();
		this.map = Objects.requireNonNull(map, "map");
	}

	@Override
	public Map<String, IValue> getMapValues() {
		// Each call fills a fresh HashMap, so callers may change the result freely, and iteration
		// order follows HashMap rules rather than the protobuf map.
		final Map<String, IValue> values = new HashMap<>();

		for (final Map.Entry<String, BusMessageProtos.Value> value : map.getValuesMap().entrySet()) {
			values.put(value.getKey(), new ValueProtoWrapper(value.getValue()));
		}

		return values;
	}

}
