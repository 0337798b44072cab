/*
 * Stand-in for the data model patch API of the index server (not served by any registry): only
 * what the indexer and the in-memory end point use.
 */
package com.dalvaza.apollo.datamodel.patch;

import java.util.ArrayList;
import java.util.List;

/**
 * Patches applied together, in order.
 */
public class DataModelPatchList {

    private List<DataModelPatch> patches = new ArrayList<>();

    public DataModelPatchList withPatches(final List<DataModelPatch> patches) {
        this.patches = patches;
        return this;
    }

    public List<DataModelPatch> getPatches() {
        return this.patches;
    }
}
