/*
 * Sets the statement parameter at parameterIndex to the source's double value.
 */
package com.elverel.jdbc;

class DoubleParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        statement.setDouble(parameterIndex, source.getDouble());
    }
}
