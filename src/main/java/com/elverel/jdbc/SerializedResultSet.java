package com.elverel.jdbc;

/**
 * How a result is serialized for the host.
 */
public class SerializedResultSet {

    public enum Format {
        /** Protobuf blocks. */
        Binary
    }
}
