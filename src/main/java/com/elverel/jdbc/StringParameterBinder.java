/*
 * Binds a non-null string column value, converting it to a Timestamp first when the parameter's
 * SQL type is TIMESTAMP.
 */
package com.elverel.jdbc;

import java.sql.Timestamp;
import java.sql.Types;

class StringParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        String s = source.getString();
        int sqlType = metadata.getParameterType(parameterIndex);
        if (sqlType == Types.TIMESTAMP) {
            // Timestamp.valueOf requires text like 2020-01-31 13:45:00 and throws
            // IllegalArgumentException for other formats.
            statement.setTimestamp(parameterIndex, Timestamp.valueOf(s));
        } else {
            statement.setString(parameterIndex, s);
        }
    }
}
