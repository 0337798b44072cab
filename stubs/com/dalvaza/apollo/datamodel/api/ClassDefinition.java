/*
 * Stand-in for the data model API of the index server (not served by any registry): only what
 * the indexer and the in-memory end point use.
 */
package com.dalvaza.apollo.datamodel.api;

import java.util.Map;

/**
 * A class of the data model, with its properties by name.
 */
public class ClassDefinition extends TypeDefinition {

    private final Map<String, String> properties;

    public ClassDefinition(final String name, final Map<String, String> properties) {
        super(name);
        this.properties = properties;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }
}
