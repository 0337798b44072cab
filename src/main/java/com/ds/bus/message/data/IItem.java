package com.ds.bus.message.data;

import java.util.Map;

/**
 * An indexed item: a document or a data model class.
 */
public interface IItem {

    String getIdentifier();

    /**
     * TypeDefinitionFactory compares this with ClassDefinition's class name.
     */
    String getType();

    Map<String, IValue> getAttributes();
}
