package com.elverel.jdbc;

/**
 * Column positions of the result sets DatabaseMetaData returns.
 */
public class SchemaIndices {

    /**
     * The columns of DatabaseMetaData.getColumns, 1-based.
     */
    public static class DatabaseMetadata_GetColumns {

        private static final String[] NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
                "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
                "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
                "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE",
                "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };

        /**
         * The column's name; a position outside the list gives the number itself.
         */
        public static String toString(int column) {
            if (column >= 1 && column <= NAMES.length) {
                return NAMES[column - 1];
            }
            return String.valueOf(column);
        }
    }
}
