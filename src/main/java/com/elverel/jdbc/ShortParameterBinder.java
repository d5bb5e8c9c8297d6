/*
 * Binds the short from source.getShort() to statement at parameterIndex with setShort.
 */
package com.elverel.jdbc;

class ShortParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        statement.setShort(parameterIndex, source.getShort());
    }
}
