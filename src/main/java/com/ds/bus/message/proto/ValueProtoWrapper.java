/*
 * Reads a protobuf Value, a oneof holding a scalar, bytes, a list or a map, through IValue in
 * three forms: a display string, a boxed Java object and a ValueType tag. Each method switches on
 * the set case. An unset value gives null from the first two methods and VALUE_NOT_SET from the
 * third. Any case a switch does not list reaches its default and throws
 * UnsupportedOperationException naming that case.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.IValue;
import com.ds.bus.message.data.ValueType;

import java.util.Objects;

public class ValueProtoWrapper implements IValue {

	private final BusMessageProtos.Value protoValue;

	public ValueProtoWrapper(BusMessageProtos.Value value) {

		this.protoValue = Objects.requireNonNull(value, "value");
	}

	@Override
	public String getStringValue() {

		String response = null;

		switch (protoValue.getValueCase()) {
		case BOOLEAN:
			response = Boolean.toString(protoValue.getBoolean());
			break;

		case BYTES:
			// The bytes are decoded as UTF-8 text.
			response = protoValue.getBytes().toStringUtf8();
			break;

		case DOUBLE:
			response = Double.toString(protoValue.getDouble());
			break;

		case FLOAT:
			response = Float.toString(protoValue.getFloat());
			break;

		case INTEGER:
			response = Integer.toString(protoValue.getInteger());
			break;

		case LIST:

			final BusMessageProtos.ValueList list = protoValue.getList();

			// An empty list leaves the response null rather than an empty string.
			if (list.getValuesCount() > 0) {

				final StringBuilder sb = new StringBuilder();

				for (final BusMessageProtos.Value value : list.getValuesList()) {

					if (sb.length() > 0) {
						sb.append(",");
					}

					// Elements are rendered recursively and joined with commas, so nested lists
					// flatten: INTEGER 1, STRING "a" and a LIST holding BOOLEAN true give
					// "1,a,true".
					sb.append(new ValueProtoWrapper(value).getStringValue());
				}

				response = sb.toString();
			}

			break;

		case LONG:
			response = Long.toString(protoValue.getLong());
			break;

		case STRING:
			response = protoValue.getString();
			break;

		case VALUE_NOT_SET:

			// Do nothing

			break;

		default:
			throw new UnsupportedOperationException(protoValue.getValueCase().toString());
		}

		return response;
	}

	@Override
	public Object getValue() {

		Object response = null;

		switch (protoValue.getValueCase()) {
		case BOOLEAN:
			response = protoValue.getBoolean();
			break;

		case BYTES:
			// Bytes stay a ByteString here rather than being decoded, unlike getStringValue.
			response = protoValue.getBytes();
			break;

		case DOUBLE:
			response = protoValue.getDouble();
			break;

		case FLOAT:
			response = protoValue.getFloat();
			break;

		case INTEGER:
			response = protoValue.getInteger();
			break;

		case LIST:

			// Lists and maps come back as wrapper objects, not Java collections, and are read
			// through getValues or getMapValues.
			response = new ValueListProtoWrapper(protoValue.getList());
			break;

		case LONG:
			response = protoValue.getLong();
			break;

		case STRING:
			response = protoValue.getString();
			break;

		case VALUE_NOT_SET:

			// Do nothing

			break;

		case MAP:

			response = new ValueMapProtoWrapper(protoValue.getMap());
			break;

		default:
			throw new UnsupportedOperationException(protoValue.getValueCase().toString());
		}

		return response;
	}

	@Override
	public ValueType getValueType() {

		ValueType response;

		switch (protoValue.getValueCase()) {
		case BOOLEAN:
			response = ValueType.BOOLEAN;
			break;

		case BYTES:
			response = ValueType.BYTES;
			break;

		case DOUBLE:
			response = ValueType.DOUBLE;
			break;

		case FLOAT:
			response = ValueType.FLOAT;
			break;

		case INTEGER:
			response = ValueType.INTEGER;
			break;

		case LIST:

			response = ValueType.LIST;
			break;

		case LONG:
			response = ValueType.LONG;
			break;

		case STRING:
			response = ValueType.STRING;
			break;

		case VALUE_NOT_SET:
			response = ValueType.VALUE_NOT_SET;
			break;

		default:
			throw new UnsupportedOperationException(protoValue.getValueCase().toString());
		}

		return response;
	}
}
