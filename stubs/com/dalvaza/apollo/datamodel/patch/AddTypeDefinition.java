/*
 * Stand-in for the data model patch API of the index server (not served by any registry): only
 * what the indexer and the in-memory end point use.
 */
package com.dalvaza.apollo.datamodel.patch;

import com.dalvaza.apollo.datamodel.api.TypeDefinition;

/**
 * Adds, or replaces, a type definition in a package.
 */
public class AddTypeDefinition extends DataModelPatch {

    private TypeDefinition typeDefinition;

    public AddTypeDefinition withTypeDefinition(final TypeDefinition typeDefinition) {
        this.typeDefinition = typeDefinition;
        return this;
    }

    public AddTypeDefinition withPkg(final String pkg) {
        setPkg(pkg);
        return this;
    }

    public TypeDefinition getTypeDefinition() {
        return this.typeDefinition;
    }
}
