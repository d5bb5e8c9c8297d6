/*
 * Turns a JDBC ResultSet into protobuf blocks. The constructor caches each column's JDBC type and
 * the column metadata, then fetches the first row. Each nextBlockImpl call converts up to
 * blockCapacity rows through addCell, which picks a getter and a BlockBuilder method by JDBC type
 * and writes SQL NULL as a null cell. Because one row is always fetched ahead, hasMoreData reports
 * the end exactly and the caller never needs an empty block to learn it. close releases the result
 * set, then the owning statement, even if the first close throws.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.jdbc.SerializedResultSet;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Optional;

/**
 * Reads a JDBC ResultSet as blocks of at most blockCapacity rows, each cell by its column's JDBC
 * type. Closing it closes the result set and the statement that owns it.
 */
public class ProtobufJDBCResultSet extends ProtobufResultSet {

    private final ResultSet resultSet;
    private final Optional<Statement> statement;
    private final int blockCapacity;
    private final boolean trimCharPadding;
    private final boolean trimStringPadding;
    private final boolean bindBigDecimalToString;
    /**
     * Built once from the result set's metadata and returned by every getProtobufMetadata call.
     */
    private final ProtobufMetadata.MetadataMessage metadata;
    /**
     * Entry i holds the JDBC type of column i + 1 and selects the conversion in addCell.
     */
    private final int[] columnTypes;
    /**
     * Reused across calls; getBlock resets it, so each block holds only the rows converted in its
     * own call.
     */
    private final BlockBuilder blockBuilder = new BlockBuilder();
    // The next row is fetched ahead, so the result knows it has ended without an empty block.
    private boolean hasMoreRows;

    /**
     * A result with no rows and no columns, for a statement that returned none.
     */
    public ProtobufJDBCResultSet() {
        // close checks for this null result set.
        resultSet = null;
        statement = Optional.empty();
        blockCapacity = getDefaultBlockCapacity();
        trimCharPadding = false;
        trimStringPadding = false;
        bindBigDecimalToString = false;
        metadata = ProtobufMetadata.MetadataMessage.getDefaultInstance();
        columnTypes = new int[0];
        // With hasMoreRows false, nextBlockImpl returns an empty block without touching resultSet.
        hasMoreRows = false;
    }

    public ProtobufJDBCResultSet(ResultSet resultSet, SerializedResultSet.Format format,
            Optional<Statement> statement, int blockCapacity, boolean trimCharPadding,
            boolean trimStringPadding, boolean bindBigDecimalToString) throws SQLException {
        this.resultSet = resultSet;
        this.statement = statement;
        this.blockCapacity = blockCapacity;
        this.trimCharPadding = trimCharPadding;
        this.trimStringPadding = trimStringPadding;
        this.bindBigDecimalToString = bindBigDecimalToString;
        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
        this.metadata = JDBCMetadataRecord.toProtobuf(
                JDBCMetadataRecord.makeJDBCMetadataRecords(resultSetMetaData));
        columnTypes = new int[resultSetMetaData.getColumnCount()];
        for (int i = 0; i < columnTypes.length; i++) {
            // JDBC numbers columns from 1.
            columnTypes[i] = resultSetMetaData.getColumnType(i + 1);
        }
        // Puts the cursor on the first row; nextBlockImpl relies on the cursor sitting on an
        // unread row whenever hasMoreRows is true.
        hasMoreRows = resultSet.next();
    }

    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
        int rows = 0;
        // With blockCapacity 1024 and 2500 rows, the calls return 1024, 1024 and 452 rows, and
        // hasMoreData turns false after the third.
        while (hasMoreRows && rows < blockCapacity) {
            for (int i = 0; i < columnTypes.length; i++) {
                addCell(i + 1, columnTypes[i]);
            }
            // The row ends only after all its cells are added, so each row has one cell per
            // column.
            blockBuilder.next();
            rows++;
            // The cursor advances after the row is stored, so the next call starts on an unread
            // row.
            hasMoreRows = resultSet.next();
        }
        return blockBuilder.getBlock();
    }

    private void addCell(int column, int type) throws SQLException {
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN: {
                // wasNull must be asked right after the getter, because primitive getters return
                // false or 0 for SQL NULL.
                boolean value = resultSet.getBoolean(column);
                if (resultSet.wasNull()) {
                    blockBuilder.addNull();
                } else {
                    blockBuilder.addBoolean(value);
                }
                return;
            }
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT: {
                // TINYINT through BIGINT all widen to long cells.
                long value = resultSet.getLong(column);
                if (resultSet.wasNull()) {
                    blockBuilder.addNull();
                } else {
                    blockBuilder.addLong(value);
                }
                return;
            }
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: {
                double value = resultSet.getDouble(column);
                if (resultSet.wasNull()) {
                    blockBuilder.addNull();
                } else {
                    blockBuilder.addDouble(value);
                }
                return;
            }
            case Types.NUMERIC:
            case Types.DECIMAL: {
                // Object getters return null for SQL NULL, so no wasNull check is needed here.
                BigDecimal value = resultSet.getBigDecimal(column);
                if (value == null) {
                    blockBuilder.addNull();
                } else if (bindBigDecimalToString) {
                    // toPlainString keeps the exact digits without an exponent, so 1E+3 becomes
                    // "1000", while the double branch can lose digits beyond double precision.
                    blockBuilder.addString(value.toPlainString());
                } else {
                    blockBuilder.addDouble(value.doubleValue());
                }
                return;
            }
            case Types.DATE: {
                Date value = resultSet.getDate(column);
                if (value == null) {
                    blockBuilder.addNull();
                } else {
                    blockBuilder.addDate(value);
                }
                return;
            }
            case Types.TIME: {
                Time value = resultSet.getTime(column);
                if (value == null) {
                    blockBuilder.addNull();
                } else {
                    blockBuilder.addTime(value);
                }
                return;
            }
            case Types.TIMESTAMP: {
                Timestamp value = resultSet.getTimestamp(column);
                if (value == null) {
                    blockBuilder.addNull();
                } else {
                    blockBuilder.addTimestamp(value);
                }
                return;
            }
            // Every type not listed above, CHAR and VARCHAR included, is read as a string.
            default: {
                String value = resultSet.getString(column);
                if (value == null) {
                    blockBuilder.addNull();
                } else {
                    boolean isChar = type == Types.CHAR || type == Types.NCHAR;
                    // CHAR and NCHAR are trimmed when either flag is set, while other string-read
                    // types are trimmed only with trimStringPadding.
                    if (trimStringPadding || (trimCharPadding && isChar)) {
                        value = trimTrailingSpaces(value);
                    }
                    blockBuilder.addString(value);
                }
            }
        }
    }

    private static String trimTrailingSpaces(String value) {
        int end = value.length();
        // Only the space character is removed, not tabs; "ab  " becomes "ab" and an all-space
        // value becomes empty.
        while (end > 0 && value.charAt(end - 1) == ' ') {
            end--;
        }
        return value.substring(0, end);
    }

    @Override
    public boolean hasMoreData() {
        return hasMoreRows;
    }

    @Override
    public ProtobufMetadata.MetadataMessage getProtobufMetadata() {
        return metadata;
    }

    @Override
    public void close() throws Exception {
        // The finally closes the statement even if closing the result set throws. The no-row
        // result has no statement, so its close does nothing.
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } finally {
            if (statement.isPresent()) {
                statement.get().close();
            }
        }
    }
}
