package com.ds.bus.message.data;

/**
 * What an order does with its item.
 */
public enum Operation {
    /**
     * Mapped one to one from the protobuf operation in OrderProtoWrapper; no constant stands for
     * unset.
     */
    PUT, DELETE, CLEAR_INDEX_UNIT, DELETE_BY_QUERY
}
