package com.ds.bus.message.data;

/**
 * A typed value of an attribute or a parameter.
 */
public interface IValue {

    String getStringValue();

    Object getValue();

    /**
     * getStringValue is the text form TypeDefinitionFactory stores as a property.
     */
    ValueType getValueType();
}
