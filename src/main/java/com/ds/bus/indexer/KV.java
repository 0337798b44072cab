package com.ds.bus.indexer;

/**
 * A key-value pending to be put on the end point.
 */
public class KV {

    private final String key;
    private final String value;

    /**
     * Neither value is checked for null.
     */
    public KV(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
