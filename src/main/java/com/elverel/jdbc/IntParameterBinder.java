package com.elverel.jdbc;

import java.sql.Types;

/**
 * Binds an integer; a BIT or BOOLEAN parameter (bound here only when integers are coerced to
 * booleans) takes non-zero as true.
 */
class IntParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        int value = source.getInt();
        int sqlType = metadata.getParameterType(parameterIndex);
        if (sqlType == Types.BIT || sqlType == Types.BOOLEAN) {
            statement.setBoolean(parameterIndex, value != 0);
        } else {
            statement.setInt(parameterIndex, value);
        }
    }
}
