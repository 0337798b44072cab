/*
 * The type of content an IValue reports through getValueType.
 */
package com.ds.bus.message.data;

public enum ValueType {
    BOOLEAN, BYTES, DOUBLE, FLOAT, INTEGER, LIST, LONG, STRING, VALUE_NOT_SET
}
