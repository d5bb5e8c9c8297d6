package com.elverel.jdbc;

import java.sql.Types;

/**
 * The value layout of a column in the binary column format, chosen from the JDBC type of the
 * parameter the column is bound to.
 */
public enum BinaryType {
    BYTE,
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    STRING,
    /** No binder takes this type. */
    UNSUPPORTED;

    /**
     * Exact numerics, dates, times and timestamps travel as strings.
     */
    public static BinaryType fromSQLType(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                return BYTE;
            case Types.SMALLINT:
                return SHORT;
            case Types.INTEGER:
                return INT;
            case Types.BIGINT:
                return LONG;
            case Types.REAL:
                return FLOAT;
            case Types.FLOAT:
            case Types.DOUBLE:
                return DOUBLE;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return STRING;
            default:
                return UNSUPPORTED;
        }
    }
}
