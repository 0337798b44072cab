package com.ds.bus.indexer;

/**
 * Splits a data model class identifier such as "com.acme.Person" into its package "com.acme" and
 * its type "Person".
 */
public final class DataModelHelper {

    public static String extractDataModelPackage(final String identifier) {
        final int lastDot = identifier.lastIndexOf('.');
        // No dot gives an empty package: "Person" gives "". A null identifier throws
        // NullPointerException.
        return lastDot < 0 ? "" : identifier.substring(0, lastDot);
    }

    public static String extractDataModelType(final String identifier) {
        // With no dot, lastIndexOf is -1, so the whole identifier is the type.
        return identifier.substring(identifier.lastIndexOf('.') + 1);
    }

    private DataModelHelper() {
    }
}
