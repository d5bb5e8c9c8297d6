/*
 * Binds a parameter with setByte, using the next BYTE entry of its column.
 */
package com.elverel.jdbc;

class ByteParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        statement.setByte(parameterIndex, source.getByte());
    }
}
