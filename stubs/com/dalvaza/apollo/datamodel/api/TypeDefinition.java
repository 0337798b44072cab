/*
 * Stand-in for the data model API of the index server (not served by any registry): only what
 * the indexer and the in-memory end point use.
 */
package com.dalvaza.apollo.datamodel.api;

/**
 * A named type of the data model.
 */
public abstract class TypeDefinition {

    private final String name;

    protected TypeDefinition(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
