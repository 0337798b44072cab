/*
 * Stand-in for the data model patch API of the index server (not served by any registry): only
 * what the indexer and the in-memory end point use.
 */
package com.dalvaza.apollo.datamodel.patch;

/**
 * One change of the data model, in a package.
 */
public abstract class DataModelPatch {

    private String pkg;

    public String getPkg() {
        return this.pkg;
    }

    protected void setPkg(final String pkg) {
        this.pkg = pkg;
    }
}
