/*
 * Binds a non-null double column value through the Oracle statement's setBinaryDouble method,
 * which is looked up by reflection on oracle.jdbc.OraclePreparedStatement rather than called
 * directly.
 */
package com.elverel.jdbc;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;

class OracleDoubleParameterBinder extends ParameterBinder {

    /**
     * Stays null if the constructor's lookup fails.
     */
    Method setBinaryDoubleMethod = null;

    public OracleDoubleParameterBinder(PreparedStatement statement) {
        try {
            Class<?> oraclePreparedStatementClass = Class.forName("oracle.jdbc.OraclePreparedStatement");
            setBinaryDoubleMethod = oraclePreparedStatementClass.getDeclaredMethod("setBinaryDouble", int.class, double.class);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            //should already have been checked when creating this object.
        }
    }

    @Override
    void bindParameterNonNull(ColumnSource source) throws Exception {
        // Depends on the lookup having succeeded; newInstance builds this binder only after
        // isOraclePreparedStatement has found the same method.
        setBinaryDoubleMethod.invoke(statement, parameterIndex, source.getDouble());
    }

}
