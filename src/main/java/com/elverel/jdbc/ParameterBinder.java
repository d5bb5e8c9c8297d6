/*
 * Chooses and sets up a binder that copies the next value from a ColumnSource into one parameter
 * of a PreparedStatement. newInstance reads the parameter's SQL type from the metadata, maps it to
 * a BinaryType and picks the matching subclass. It then fills in the shared statement, metadata
 * and index fields. bindParameter handles nulls itself and passes every other value to the
 * subclass's bindParameterNonNull.
 */
package com.elverel.jdbc;

import java.lang.reflect.Method;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParameterBinder {

    protected final static Logger LOGGER = LoggerFactory.getLogger(ParameterBinder.class);

    protected PreparedStatement statement;
    protected ParameterMetaData metadata;
    /**
     * The JDBC parameter position, which starts at 1 and is used both for the setter calls and for
     * the metadata lookups.
     */
    protected int parameterIndex;

    /**
     * A null is bound with the parameter's declared SQL type. getNull is then called on the source
     * in place of the typed read that bindParameterNonNull would do.
     */
    void bindParameter(ColumnSource source) throws Exception {
        if (source.isNextNull()) {
            int sqlType = metadata.getParameterType(parameterIndex);
            statement.setNull(parameterIndex, sqlType);
            source.getNull();
        } else {
            bindParameterNonNull(source);
        }
    }

    abstract void bindParameterNonNull(ColumnSource source) throws Exception;

    public static ParameterBinder newInstance(PreparedStatement statement, ParameterMetaData metadata, int parameterIndex) throws SQLException {
        return newInstance(statement, metadata, parameterIndex, false);
    }

    /**
     * With coerceIntToBool, a BIT or BOOLEAN parameter takes an integer column value, non-zero
     * being true.
     */
    public static ParameterBinder newInstance(PreparedStatement statement, ParameterMetaData metadata, int parameterIndex,
            boolean coerceIntToBool) throws SQLException {
        int sqlType = metadata.getParameterType(parameterIndex);
        BinaryType importType = BinaryType.fromSQLType(sqlType);
        // For example, with coerceIntToBool a Types.BOOLEAN parameter is bound by
        // IntParameterBinder, whatever fromSQLType returned for it.
        if (coerceIntToBool && (sqlType == Types.BIT || sqlType == Types.BOOLEAN)) {
            importType = BinaryType.INT;
        }
        ParameterBinder binder;

        switch (importType) {
            case BYTE:
                binder = new ByteParameterBinder();
                break;

            case SHORT:
                binder = new ShortParameterBinder();
                break;

            case INT:
                binder = new IntParameterBinder();
                break;

            case LONG:
                binder = new LongParameterBinder();
                break;

            case FLOAT:
                binder = new FloatParameterBinder();
                break;

            case DOUBLE:
                // A DOUBLE parameter on an Oracle statement that declares setBinaryDouble gets the
                // reflective Oracle binder. Any other statement uses the plain double binder.
                if (isOraclePreparedStatement(statement)) {
                    binder = new OracleDoubleParameterBinder(statement);
                } else {
                    binder = new DoubleParameterBinder();
                }
                break;

            case STRING:
                binder = new StringParameterBinder();
                break;

            // A type with no binder yields null rather than an exception, so callers must check
            // the result before binding.
            default:
                return null;
        }

        // These fields are set here and not in any constructor, so a binder made outside
        // newInstance has a null statement and null metadata.
        binder.statement = statement;
        binder.parameterIndex = parameterIndex;
        binder.metadata = metadata;

        return binder;
    }

    /**
     * Returns true only when the Oracle class loads, the statement is an instance of it, and that
     * class declares setBinaryDouble(int, double). Any lookup failure gives false instead of
     * propagating.
     */
    private static boolean isOraclePreparedStatement(PreparedStatement statement) {
        try {
            Class<?> oraclePreparedStatementClass = Class.forName("oracle.jdbc.OraclePreparedStatement");
            if (oraclePreparedStatementClass != null && oraclePreparedStatementClass.isInstance(statement)) {
                Method setBinaryDoubleMethod = oraclePreparedStatementClass.getDeclaredMethod("setBinaryDouble", int.class, double.class);
                if (setBinaryDoubleMethod != null) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }
}
