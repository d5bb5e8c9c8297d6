package com.elverel.jdbc;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.ProtobufMetadata;

import java.nio.ByteBuffer;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds column sources to a prepared statement's parameters row by row and runs them as batches,
 * committing after each batch. Auto-commit stays off while the inserter is in use and is turned
 * back on by close().
 */
public class DataInserter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataInserter.class);
    private PreparedStatement statement;
    private ParameterMetaData metadata;
    private ColumnSource[] columnSources = null;

    private List<ParameterBinder> binders = new ArrayList<>();
    private long totalRows;
    private long elapsedBinding;
    private long elapsedInsert;

    public DataInserter(PreparedStatement statement) throws SQLException {
        try {
            this.statement = statement;
            this.metadata = this.statement.getParameterMetaData();
            // There is one column source slot per statement parameter. Slots use the 0-based index
            // given to bindColumn, while JDBC parameters are 1-based.
            this.columnSources = new ColumnSource[metadata.getParameterCount()];
            // With auto-commit off, each batch is committed explicitly in batch(), and close()
            // turns auto-commit back on.
            this.statement.getConnection().setAutoCommit(false);

            List<String> parameterTypeNames = new ArrayList<>();
            // JDBC parameter indices start at 1, so binders.get(i) serves parameter i+1 and lines
            // up with columnSources[i].
            for (int parameterIndex = 1; parameterIndex <= metadata.getParameterCount(); parameterIndex++) {
                binders.add(ParameterBinder.newInstance(statement, metadata, parameterIndex));
                parameterTypeNames.add(metadata.getParameterTypeName(parameterIndex));
            }
            LOGGER.info("Creating data inserter with {} parameters of types: {}", columnSources.length, String.join(",", parameterTypeNames));
        } catch (SQLException e) {
            // If construction fails, the statement is closed and auto-commit restored. Errors from
            // that cleanup are dropped, so the caller sees the original SQLException.
            try {
                this.close();
            } catch (Exception ignored) {}
            throw e;
        }
    }

    /**
     * Columns are bound by list position, so list element i feeds parameter i+1.
     */
    public boolean insertData(List<ByteString> columnDataList, long numRows) throws Exception {
        for (int i = 0; i < columnDataList.size(); i++) {
            bindColumn(columnDataList.get(i).asReadOnlyByteBuffer(), i);
        }
        return this.batch(numRows);
    }

    /**
     * Adds numRows rows, each taking the next value from every bound source, then executes and
     * commits the batch. Returns false if any entry is EXECUTE_FAILED. Zero rows still runs an
     * empty batch and a commit.
     */
    public boolean batch(long numRows) throws Exception {
        long start = System.currentTimeMillis();
        // totalRows counts requested rows and is used only in the timing log written by close().
        totalRows += numRows;
        for (int i = 0; i < numRows; i++) {
            addRow();
        }

        // Binding time and driver time are kept apart so close() can report each one.
        elapsedBinding += System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        int[] results = statement.executeBatch();
        boolean success = true;
        // Only EXECUTE_FAILED counts as failure. Row counts and SUCCESS_NO_INFO both count as
        // success.
        for (int i = 0; i < results.length; i++) {
            if (results[i] == Statement.EXECUTE_FAILED) {
                success = false;
            }
        }

        // The commit runs whether or not any entry failed.
        statement.getConnection().commit();
        elapsedInsert += System.currentTimeMillis() - start;

        return success;
    }

    /*
     * Sets the next buffer to be added from the serialized binary TDE buffer
     * format and specifies the parameter to use it in. columnNumber is a 0-based
     * index.
     */
    public void bindColumn(ByteBuffer buffer, int columnNumber) throws Exception {
        bindColumn(new BinaryColumnBuffer(buffer), columnNumber);
    }

    /*
     * See bindColumn(ByteBuffer,int)
     */
    public void bindColumn(ColumnSource source, int columnNumber) {
        // columnNumber is 0-based. The new source replaces any earlier one for that column and is
        // read on every following addRow.
        this.columnSources[columnNumber] = source;
    }

    /*
     * Add a new row to the prepared statement, binding all parameters from the
     * currently bound input buffers.
     */
    private void addRow() throws Exception {
        // Each source gives up one value per row, so every bound column must hold at least as many
        // values as the rows requested.
        for (int index = 0; index < metadata.getParameterCount(); index++) {
            ColumnSource buffer = columnSources[index];
            binders.get(index).bindParameter(buffer);
        }
        statement.addBatch();
    }

    /**
     * Gets the statement's parameter metadata as Protobuf.
     *
     * @return parameter metadata as Protobuf
     */
    public ProtobufMetadata.MetadataMessage getParameterMetadata() throws Exception {
        ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<>();
        if (this.metadata != null) {
            for (int i = 1; i <= this.metadata.getParameterCount(); i++) {
                jdbcMetadata.add(makeJDBCMetadataRecord(this.metadata, i));
            }
        }

        return JDBCMetadataRecord.toProtobuf(jdbcMetadata);
    }

    /**
     * Gets the statement's parameter metadata as serialized Protobuf.
     *
     * @return parameter metadata as Protobuf in a ByteBuffer
     */
    public ByteBuffer getParameterMetadataBlob() throws Exception {
        return JDBCMetadataRecord.serializeMetadataByteBuffer(getParameterMetadata());
    }

    private static JDBCMetadataRecord makeJDBCMetadataRecord(final ParameterMetaData metadata, int columnIndex) throws SQLException {
        JDBCMetadataRecord m = new JDBCMetadataRecord();
        m.setOrdinal(columnIndex);
        m.setRemoteType(metadata.getParameterType(columnIndex));
        m.setScale(metadata.getScale(columnIndex));
        m.setPrecision(metadata.getPrecision(columnIndex));
        // Only parameterNoNulls gives false; unknown nullability counts as nullable.
        m.setNullable(metadata.isNullable(columnIndex) != ParameterMetaData.parameterNoNulls);
        return m;
    }

    public void close() throws SQLException {
        // Elapsed times are kept in milliseconds, so 2500 ms is logged as 2.500000 sec.
        LOGGER.info(String.format("   [Time] DataInserter: Total time spent binding %d rows: %f sec.", totalRows, (double) elapsedBinding / 1000.0));
        LOGGER.info(String.format("   [Time] DataInserter: Total driver time spent inserting %d rows: %f sec.", totalRows, (double) elapsedInsert / 1000.0));

        if (statement != null) {
            // The finally block closes the statement even when restoring auto-commit throws.
            try {
                statement.getConnection().setAutoCommit(true);
            } finally {
                statement.close();
            }
        }
    }
}
