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
 * Inserts data from a data stream to a PreparedStatement.
 * 
 * This is not thread-safe and should only run on one thread.
 *
 */
public class DataInserter {
  private static final Logger LOGGER = LoggerFactory.getLogger(DataInserter.class);
  private PreparedStatement statement;
  private ParameterMetaData metadata;

  //buffers for each individual column
  private ColumnSource[] columnSources = null;
  private List<ParameterBinder> binders = new ArrayList<ParameterBinder>();
  private long totalRows;
  private long elapsedBinding;
  private long elapsedInsert;

  private long streamIndexInserted;
  private boolean lastResult;

  /**
   * Turns off auto-commit so that each batch() call commits as one transaction; close() turns it
   * back on. If any SQLException occurs during setup, the statement is closed and the original
   * exception is rethrown.
   */
  public DataInserter(PreparedStatement statement,
                      boolean preExecute,
                      boolean coerceIntToBool, boolean bindTimestampTZToDateTime) throws SQLException {
    try {
      this.statement = statement;
      //If the preExecute option is set, execute the prepared statement before reading parameter metadata.
      retrieveParameterMetadata(preExecute);
      // There is one source slot per statement parameter, so column indexes passed to bindColumn
      // must be below the parameter count.
      columnSources = new ColumnSource[metadata.getParameterCount()];
      this.statement.getConnection().setAutoCommit(false);
      streamIndexInserted = -1;
      lastResult = false;

      // Print data types of parameters for debugging
      List<String> parameterTypeNames = new ArrayList<>();
      for (int parameterIndex = 1; parameterIndex <= metadata.getParameterCount(); parameterIndex++) {
        // Binders are added in parameter order, so list index i serves parameter i+1 (index 0
        // serves parameter 1).
        binders.add(ParameterBinder.newInstance(statement, metadata, parameterIndex,
                coerceIntToBool));

        parameterTypeNames.add(metadata.getParameterTypeName(parameterIndex));
      }
      LOGGER.info("Creating data inserter with {} parameters of types: {}", columnSources.length, String.join(",", parameterTypeNames));
    } catch (SQLException e) {
      try {
        // Close failures are swallowed so the caller sees the setup error rather than a cleanup
        // error.
        close();
      } catch(Exception ex) {
        // in case of error in creating DataInserter we rethrow the original exception.
        // ignore this exception.
      }
      throw e;
    }
  }

  public DataInserter(PreparedStatement statement) throws SQLException {
    this(statement, false /* preExecute */, false /* coerceIntToBool */, false /*bindTimestampTZToDateTime*/);
  }

  private void retrieveParameterMetadata(boolean preExecute) throws SQLException {
    if (preExecute) {
      statement.executeBatch();
    }
    metadata = statement.getParameterMetaData();
  }

  /**
   * Insert the data for a batch of rows.
   * 
   * @param streamIndex
   *          sequence number of the batches of rows to be inserted. Should be 0 for the first
   *          batch, 1 for the second, etc.
   *
   * @param columnDataList
   *          Each string contains the binary data and length for one column in the batch.
   * 
   * @param numRows
   *          How many rows are in this batch of data.
   * 
   * @return indication of success/failure.
   * 
   * @throws Exception
   *           multiple types are possible.
   */
  public boolean insertData(long streamIndex, List<ByteString> columnDataList, long numRows) throws Exception {
    // Stream indexes must arrive in order starting at 0, because streamIndexInserted starts at -1.
    // A repeated index is not inserted again and gets the result of the most recent batch.
    // Skipping ahead (for example 2 after 0) throws.
    if (streamIndex <= streamIndexInserted) {
      // Already inserted, just return previous result.
      return lastResult;
    } else if (streamIndex > streamIndexInserted + 1) {
      String msg = String.format(
          "Invalid sequence number while inserted data. Last %s, incoming %s.",
          streamIndexInserted, streamIndex);
      LOGGER.error(msg);
      throw new Exception("Invalid sequence number while inserting data.");
    }
    // Column i of the incoming data feeds parameter i+1. Sending more columns than there are
    // parameters overruns columnSources.
    for (int i = 0; i < columnDataList.size(); i++) {
      bindColumn(columnDataList.get(i).asReadOnlyByteBuffer(), i);
    }
    lastResult = batch(numRows);
    streamIndexInserted++;
    return lastResult;
  }

  /**
   * Columns are bound by list position, so list element i feeds parameter i+1.
   */
  public boolean insertData(List<ByteString> columnDataList, long numRows) throws Exception {
    for (int i = 0; i < columnDataList.size(); i++) {
      bindColumn(columnDataList.get(i).asReadOnlyByteBuffer(), i);
    }
    return batch(numRows);
  }

  /**
   * batch multiple rows to be inserted
   * @param numRows number of rows in batch.
   * @return true if successful
   * @throws Exception
   */
  public boolean batch(long numRows) throws Exception {
    long start = System.currentTimeMillis();
    // Rows are counted before execution, so rows from failed batches are included in the totals
    // logged by close().
    totalRows += numRows;
    //Add each row to local table
    try {
      for (int i = 0; i < numRows; i++) {
        addRow();
      }
    } catch (Exception e) {
      // A refused batch leaves none of its rows in the statement's batch.
      statement.clearBatch();
      throw e;
    }
    elapsedBinding += (System.currentTimeMillis() - start);
    boolean success = true;
    start = System.currentTimeMillis();
    //send the data
    int[] results = statement.executeBatch();
    // Any EXECUTE_FAILED entry makes the result false, but the commit below still runs.
    for (int i = 0; i < results.length; i++) {
      if (results[i] == Statement.EXECUTE_FAILED) {
        success = false;
      }
    }
    //commit the batch
    statement.getConnection().commit();
    elapsedInsert += (System.currentTimeMillis() - start);
    return success;
  }

  /**
   * Bind a column of values to a buffer. No type coersion (should be done at a higher level).
   * 
   * @param buffer
   *          A byte buffer containing the data for this column.
   * @param columnIndex
   *          Index of the column in this batch.
   * @throws Exception
   *           if there was an issue binding to the ParameterBinder to the buffer.
   */
  public void bindColumn(ByteBuffer buffer, int columnIndex) throws Exception {
    bindColumn(new BinaryColumnBuffer(buffer), columnIndex);
  }

  /**
   * Bind a column of values to a column source.
   * 
   * @param columnSource
   *          An object which returns the typed values for the column.
   * @param columnIndex 0-based index of the column in this batch.
   */
  public void bindColumn(ColumnSource columnSource, int columnIndex) {
    columnSources[columnIndex] = columnSource;
  }

  /**
   * Bind a single row from the column sources and add it to the statement batch.
   * 
   * @throws Exception
   *           if there was an issue binding to the ParameterBinder to the buffer.
   *           multiple specific exceptions are possible.
   */
  private void addRow() throws Exception {
    // Each row takes a value from every parameter's column source, so a source must be bound for
    // every parameter before batching.
    for (int colIndex = 0; colIndex < metadata.getParameterCount(); colIndex++) {
      binders.get(colIndex).bindParameter(columnSources[colIndex]);
    }
    statement.addBatch();
  }
  
  public ProtobufMetadata.MetadataMessage getParameterMetadata(boolean bindTimestampTZToDateTime) throws Exception {
    ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<JDBCMetadataRecord>();
    if (metadata != null) {
     // ParameterMetaData follows 1-based array style offsets.
      for (int i = 1; i <= metadata.getParameterCount(); i++) {
        jdbcMetadata.add(makeJDBCMetadataRecord(metadata, i));
      }
    }
    return JDBCMetadataRecord.toProtobuf(jdbcMetadata, bindTimestampTZToDateTime);
  }

  /**
   * Gets the statement's parameter metadata as Protobuf.
   *
   * @return parameter metadata as Protobuf
   */
  public ProtobufMetadata.MetadataMessage getParameterMetadata() throws Exception {
    return getParameterMetadata(false);
  }

  /**
   * Gets the statement's parameter metadata as serialized Protobuf.
   *
   * @return parameter metadata as Protobuf in a ByteBuffer
   */
  public ByteBuffer getParameterMetadataBlob() throws Exception {
    return JDBCMetadataRecord.serializeMetadataByteBuffer(getParameterMetadata());
  }

  private static JDBCMetadataRecord makeJDBCMetadataRecord(ParameterMetaData metadata,
      int columnIndex) throws SQLException {
    JDBCMetadataRecord m = new JDBCMetadataRecord();
    m.setOrdinal(columnIndex);
    m.setRemoteType(metadata.getParameterType(columnIndex));
    m.setScale(metadata.getScale(columnIndex));
    m.setPrecision(metadata.getPrecision(columnIndex));
    // isNullable returns 0 only for parameterNoNulls, so unknown nullability (2) is reported as
    // nullable.
    m.setNullable(metadata.isNullable(columnIndex) != 0);

    return m;
  }

  /**
   * Close this inserter and its underlying prepared statement.
   * 
   * @throws SQLException
   *           if you can't close the prepared statement.
   */
  public void close() throws SQLException {
    // Elapsed times are summed in milliseconds and logged in seconds; for example, 1500 ms logs as
    // 1.500000 sec.
    LOGGER.info(String.format("   [Time] DataInserter: Total time spent binding %d rows: %f sec.", totalRows, elapsedBinding/1000.0));
    LOGGER.info(String.format("   [Time] DataInserter: Total driver time spent inserting %d rows: %f sec.", totalRows, elapsedInsert/1000.0));
    // The finally block closes the statement even if restoring auto-commit throws.
    if (statement != null) {
      try {      	
    	statement.getConnection().setAutoCommit(true);
      } finally {
        statement.close();
      }
    }
  }
}
