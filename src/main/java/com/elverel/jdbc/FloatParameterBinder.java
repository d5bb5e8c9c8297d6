/*
 * Sets the statement parameter at parameterIndex to the source's float value.
 */
package com.elverel.jdbc;

class FloatParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        statement.setFloat(parameterIndex, source.getFloat());
    }
}
