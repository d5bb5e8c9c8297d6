package com.elverel.jdbc;

import java.sql.Types;

/**
 * The JSON type a column's values travel as. JDBCMetadataRecord writes the ordinal.
 */
public enum JsonValueType {
    BOOLEAN,
    INTEGER,
    DOUBLE,
    STRING;

    /**
     * The wire type of a java.sql.Types code; a null code gives null, and every type not numeric
     * or boolean travels as a string.
     */
    public static JsonValueType GetWireType(Integer remoteType) {
        if (remoteType == null) {
            return null;
        }
        switch (remoteType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return INTEGER;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DOUBLE;
            default:
                return STRING;
        }
    }
}
