/*
 * Stand-in for the data model patch API of the index server (not served by any registry): only
 * what the indexer and the in-memory end point use.
 */
package com.dalvaza.apollo.datamodel.patch;

/**
 * Removes a type definition, by name, from a package.
 */
public class RemoveTypeDefinition extends DataModelPatch {

    private String typeName;

    public RemoveTypeDefinition withTypeName(final String typeName) {
        this.typeName = typeName;
        return this;
    }

    public RemoveTypeDefinition withPkg(final String pkg) {
        setPkg(pkg);
        return this;
    }

    public String getTypeName() {
        return this.typeName;
    }
}
