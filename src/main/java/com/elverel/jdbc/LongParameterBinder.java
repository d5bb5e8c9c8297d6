/*
 * Binds the long from source.getLong() to statement at parameterIndex with setLong.
 */
package com.elverel.jdbc;

class LongParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        statement.setLong(parameterIndex, source.getLong());
    }
}
