/*
 * Drives JDBCProtocolImpl the way a host would, each test on its own in-memory H2 database.
 * connect opens a fresh database and creates the PARENT, CHILD_T and CHILDXT tables plus an index,
 * and close releases the protocol after the test. Results arrive as ProtobufResultSet blocks; rows
 * drains them into lists of Java values and records each block's row count, and query and column
 * build on it. The last test checks ParentClassLoader on its own.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.example.DataConnectionExample;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The library's JDBC jobs, called on JDBCProtocolImpl as a host calls them, on in-memory H2.
 */
public class JDBCProtocolImplTest {

    /**
     * Static so the count runs across test instances: test0, test1 and so on, so no two
     * connections share an in-memory database.
     */
    private static int databases = 0;

    private JDBCProtocolImpl protocol;

    @BeforeEach
    void connect() throws Exception {
        protocol = open(new HashMap<>(), new HashMap<>());
        run("CREATE TABLE PARENT (ID INT PRIMARY KEY, NAME VARCHAR(20))");
        run("CREATE TABLE CHILD_T (ID INT, PARENT_ID INT REFERENCES PARENT(ID), CODE CHAR(5))");
        // Its name matches the LIKE pattern CHILD_T, because _ stands for any one character; the
        // table tests rely on that.
        run("CREATE TABLE CHILDXT (ID INT)");
        run("CREATE INDEX CHILD_CODE ON CHILD_T(CODE)");
    }

    @AfterEach
    void close() throws Exception {
        protocol.close();
    }

    private static JDBCProtocolImpl open(HashMap<String, String> properties, HashMap<String, String> attr)
            throws Exception {
        properties.put("user", "sa");
        // 7 is the protocol id that getProtocolId must return later.
        return new JDBCProtocolImpl("jdbc:h2:mem:test" + (databases++), properties, attr, 7);
    }

    private void run(String sql) throws Exception {
        // The result is closed at once so no statement stays open after DDL.
        protocol.runQuery(sql, null).close();
    }

    /** Reads every block of a result; each row's cells as Java values. */
    public static List<List<Object>> rows(ProtobufResultSet result, List<Integer> blockSizes) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        while (result.hasMoreData()) {
            DataStream.Block block = result.nextBlockImpl();
            blockSizes.add(block.getRowsCount());
            for (DataStream.Row row : block.getRowsList()) {
                List<Object> cells = new ArrayList<>();
                for (DataStream.Cell cell : row.getCellsList()) {
                    // A set value is read through the field whose number equals the oneof case
                    // number, as protobuf numbers a oneof case after its field; a null cell
                    // becomes Java null.
                    cells.add(cell.getValueCase() == DataStream.Cell.ValueCase.NULL_VALUE ? null
                            : cell.getField(cell.getDescriptorForType().findFieldByNumber(cell.getValueCase().getNumber())));
                }
                rows.add(cells);
            }
        }
        result.close();
        return rows;
    }

    private List<List<Object>> query(String sql, Object... parameters) throws Exception {
        // An empty varargs call still passes an empty list, not null.
        return rows(protocol.runQuery(sql, Arrays.asList(parameters)), new ArrayList<>());
    }

    private List<Object> column(ProtobufResultSet result, int index) throws Exception {
        List<Object> values = new ArrayList<>();
        for (List<Object> row : rows(result, new ArrayList<>())) {
            // index is zero-based within each flattened row.
            values.add(row.get(index));
        }
        return values;
    }

    @Test
    void connectMergesInlineThenFileProperties() throws Exception {
        Path file = Files.createTempFile("props", ".properties");
        Files.writeString(file, "MODE=PostgreSQL\n");
        HashMap<String, String> properties = new HashMap<>();
        properties.put(JDBCProtocolImpl.keyPropertiesFile, file.toString());
        HashMap<String, String> attr = new HashMap<>();
        // Inline properties set MODE and CASE_INSENSITIVE_IDENTIFIERS, the file only MODE.
        attr.put(JDBCProtocolImpl.keyJDBCProperties, "MODE=MySQL\nCASE_INSENSITIVE_IDENTIFIERS=TRUE");
        JDBCProtocolImpl merged = open(properties, attr);
        ProtobufResultSet settings = merged.runQuery("SELECT SETTING_NAME, SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS"
                + " WHERE SETTING_NAME IN ('MODE', 'CASE_INSENSITIVE_IDENTIFIERS') ORDER BY SETTING_NAME", null);
        // The file's MODE wins over the inline value, while the inline key the file lacks stays in
        // force.
        assertEquals(List.of(List.of("CASE_INSENSITIVE_IDENTIFIERS", "TRUE"), List.of("MODE", "PostgreSQL")),
                rows(settings, new ArrayList<>()));
        // H2 takes client info in its PostgreSQL mode only.
        merged.setClientInfo(java.util.Map.of("ApplicationName", "tests"));
        merged.close();
        Files.delete(file);

        SQLException unknown = assertThrows(SQLException.class,
                () -> new JDBCProtocolImpl("jdbc:nosuchdb://x", new HashMap<>(), new HashMap<>()));
        // A URL no driver accepts is expected to raise SQLSTATE IM003.
        assertEquals("IM003", unknown.getSQLState());
        // H2 takes this URL but cannot connect: its own error comes through.
        SQLException h2 = assertThrows(SQLException.class,
                () -> new JDBCProtocolImpl("jdbc:h2:mem:x;NO_SUCH_SETTING=1", new HashMap<>(), new HashMap<>()));
        // H2's own failure must not be turned into IM003.
        assertTrue(!"IM003".equals(h2.getSQLState()));
    }

    @Test
    void catalogsSchemasAndTables() throws Exception {
        assertEquals(1, column(protocol.enumerateCatalogs(), 0).size());
        assertTrue(column(protocol.enumerateSchemas(null, "PUBLIC", false), 0).contains("PUBLIC"));
        // Column 2 is TABLE_NAME in JDBC's tables layout. With the fifth argument false, CHILD_T's
        // underscore is a wildcard and CHILDXT matches too; with it true only CHILD_T comes back.
        assertEquals(List.of("CHILDXT", "CHILD_T"), column(protocol.enumerateTables(null, "PUBLIC", "CHILD_T", false, false), 2));
        assertEquals(List.of("CHILD_T"), column(protocol.enumerateTables(null, "PUBLIC", "CHILD_T", false, true), 2));
        run("CREATE VIEW CHILD_V AS SELECT ID FROM CHILD_T");
        // With the fourth argument true the new view joins the list, while CHILDXT stays out since
        // the underscore matches only itself.
        assertEquals(List.of("CHILD_T", "CHILD_V"), column(protocol.enumerateTables(null, "PUBLIC", "CHILD_%", true, true), 2));
    }

    @Test
    void tableMetadata() throws Exception {
        List<ProtobufMetadata.ColumnMetadata> columns = protocol.readMetadata("", "", "CHILD_T", true).getColumnMetadataList();
        assertEquals(3, columns.size());
        // Columns come in table order, so index 2 is CODE, the CHAR(5) column: a string of length
        // 5 that is not flagged as varchar.
        ProtobufMetadata.ColumnMetadata code = columns.get(2);
        assertEquals("CODE", code.getRemoteName());
        assertEquals(RemoteDataType.RDT_STR, code.getRemoteType());
        assertEquals(5, code.getCharacterLength());
        assertFalse(code.getVarChar());
        // The blob must parse to a message holding the same column list.
        assertEquals(ProtobufMetadata.MetadataMessage.newBuilder().addAllColumnMetadata(columns).build(),
                ProtobufMetadata.MetadataMessage.parseFrom(protocol.readMetadataBlob("", "", "CHILD_T", true)));
    }

    @Test
    void queryMetadataPreparedAndExecuted() throws Exception {
        String sql = "SELECT ID, NAME FROM PARENT";
        ProtobufMetadata.MetadataMessage prepared = protocol.readMetadata(sql, true);
        assertEquals(List.of(RemoteDataType.RDT_I4, RemoteDataType.RDT_STR),
                Arrays.asList(prepared.getColumnMetadata(0).getRemoteType(), prepared.getColumnMetadata(1).getRemoteType()));
        // ID is the primary key, so it is reported not nullable.
        assertFalse(prepared.getColumnMetadata(0).getNullable());
        // Both metadata paths, prepared or executed, must give equal messages.
        assertEquals(prepared, protocol.readMetadata(sql, false));
        assertEquals(prepared, ProtobufMetadata.MetadataMessage.parseFrom(protocol.readPreparedQueryMetadataBlob(sql)));
        assertEquals(prepared, ProtobufMetadata.MetadataMessage.parseFrom(protocol.readExecutedQueryMetadataBlob(sql)));
    }

    @Test
    void keysAndIndexes() throws Exception {
        // Indexes 3, 7 and 5 are COLUMN_NAME, FKCOLUMN_NAME and INDEX_NAME in JDBC's primary key,
        // key and index layouts.
        assertEquals(List.of("ID"), column(protocol.readPrimaryKeys(null, "PUBLIC", "PARENT"), 3));
        assertEquals(List.of("PARENT_ID"), column(protocol.readForeignKeys(null, "PUBLIC", "CHILD_T"), 7));
        assertTrue(column(protocol.getIndexInfo(null, "PUBLIC", "CHILD_T", false, false), 5).contains("CHILD_CODE"));
    }

    @Test
    void runQueryWithAndWithoutParametersAcrossBlocks() throws Exception {
        // SYSTEM_RANGE(1, 2500) gives 2500 rows; HALF is N / 2 as a double and LABEL is 'n'
        // followed by N.
        run("CREATE TABLE NUMBERS AS SELECT X AS N, CAST(X AS DOUBLE) / 2 AS HALF, 'n' || X AS LABEL FROM SYSTEM_RANGE(1, 2500)");
        List<Integer> blocks = new ArrayList<>();
        assertEquals(2500, rows(protocol.runQuery("SELECT N FROM NUMBERS", null), blocks).size());
        // Blocks hold up to 1024 rows here: 2500 = 1024 + 1024 + 452.
        assertEquals(List.of(1024, 1024, 452), blocks);
        assertEquals(List.of(List.of(3L, 1.5, "n3")),
                query("SELECT N, HALF, LABEL FROM NUMBERS WHERE N = ? AND HALF = ? AND LABEL = ?", 3L, 1.5, "n3"));
        // No matching row gives an empty list.
        assertEquals(List.of(), query("SELECT N FROM NUMBERS WHERE N > ?", 5000L));

        PreparedStatement statement = protocol.getPreparedStatement("SELECT N FROM NUMBERS WHERE N = ?");
        // An Integer parameter is rejected, and the statement must be closed after the failure.
        Exception e = assertThrows(Exception.class, () -> protocol.executePreparedQuery(statement, new Object[] { 3 }));
        assertTrue(e.getMessage().startsWith("Parameter type not supported"));
        assertTrue(statement.isClosed());
    }

    @Test
    void cancelStopsTheRunningQuery() throws Exception {
        // The capability is switched on before canCancelQueries is expected to be true.
        protocol.setCapability("CAP_JDBC_QUERY_CANCEL", "true");
        assertTrue(protocol.canCancelQueries());
        CompletableFuture<Object> running = CompletableFuture.supplyAsync(() -> {
            try {
                // The cross join spans 100000 × 100000 rows, long enough to be cancelled midway.
                return query("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Cancelling every 100 ms until the future completes covers a first cancel sent before the
        // query starts.
        while (!running.isDone()) {
            Thread.sleep(100);
            try {
                protocol.cancelQuery();
            } catch (SQLException alreadyClosed) {
                // The query ended between the check and the cancel.
            }
        }
        ExecutionException e = assertThrows(ExecutionException.class, () -> running.get(10, TimeUnit.SECONDS));
        // The cause chain is ExecutionException, then the lambda's RuntimeException, then the
        // SQLException whose state is checked.
        assertEquals("57014", ((SQLException) e.getCause().getCause()).getSQLState());
    }

    @Test
    void dataInserterBatchesWithNullsInStreamOrder() throws Exception {
        DataInserter inserter = protocol.makeDataInserter("INSERT INTO PARENT VALUES (?, ?)");
        List<RemoteDataType> types = new ArrayList<>();
        for (ProtobufMetadata.ColumnMetadata c : ProtobufMetadata.MetadataMessage
                .parseFrom(inserter.getParameterMetadataBlob()).getColumnMetadataList()) {
            types.add(c.getRemoteType());
        }
        // INT maps to RDT_I4 and VARCHAR to RDT_STR.
        assertEquals(List.of(RemoteDataType.RDT_I4, RemoteDataType.RDT_STR), types);

        // Each column helper call carries one column's values: IDs 1 and 2 with names a and null,
        // as batch 0 of two rows.
        assertTrue(inserter.insertData(0, List.of(DataConnectionExample.column(1, 2), DataConnectionExample.column("a", null)), 2));
        // A repeat of index 0 returns the last result and inserts nothing.
        assertTrue(inserter.insertData(0, List.of(DataConnectionExample.column(1), DataConnectionExample.column("again")), 1));
        // Jumping from 0 to 2 skips batch 1, so it is refused.
        Exception skip = assertThrows(Exception.class,
                () -> inserter.insertData(2, List.of(DataConnectionExample.column(9), DataConnectionExample.column("x")), 1));
        assertEquals("Invalid sequence number while inserting data.", skip.getMessage());
        // Batch 1 now follows 0 and is inserted.
        assertTrue(inserter.insertData(1, List.of(DataConnectionExample.column(3), DataConnectionExample.column("c")), 1));
        inserter.close();
        // Rows are expected in stream order, the null name kept, and nothing from the repeated or
        // refused batches.
        assertEquals(Arrays.asList(Arrays.asList(1L, "a"), Arrays.asList(2L, null), Arrays.asList(3L, "c")),
                query("SELECT ID, NAME FROM PARENT ORDER BY ID"));
    }

    @Test
    void realParametersAreFourBytesAndFloatAndDoubleEight() throws Exception {
        run("CREATE TABLE MEASURES (R REAL, F FLOAT, D DOUBLE)");
        DataInserter inserter = protocol.makeDataInserter("INSERT INTO MEASURES VALUES (?, ?, ?)");
        // REAL maps to the four-byte RDT_R4, while FLOAT and DOUBLE both map to RDT_R8.
        assertEquals(List.of(RemoteDataType.RDT_R4, RemoteDataType.RDT_R8, RemoteDataType.RDT_R8),
                inserter.getParameterMetadata().getColumnMetadataList().stream()
                        .map(ProtobufMetadata.ColumnMetadata::getRemoteType).collect(Collectors.toList()));
        inserter.close();
    }

    @Test
    void dataInserterResentBatchInsertsOnlyItsOwnRows() throws Exception {
        run("CREATE TABLE EVENTS (ID INT, AT TIMESTAMP)");
        DataInserter inserter = protocol.makeDataInserter("INSERT INTO EVENTS VALUES (?, ?)");
        // The third timestamp text is not in the format of the other two, so batch 0 of three rows
        // fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> inserter.insertData(0, List.of(DataConnectionExample.column(1, 2, 3),
                DataConnectionExample.column("2024-01-01 00:00:00", "2024-01-02 00:00:00", "2024/01/03")), 3));
        // Resending batch 0 with two good rows succeeds.
        assertTrue(inserter.insertData(0, List.of(DataConnectionExample.column(1, 2),
                DataConnectionExample.column("2024-01-01 00:00:00", "2024-01-02 00:00:00")), 2));
        inserter.close();
        // Only IDs 1 and 2 end up stored: the failed attempt left no row 1, 2 or 3 behind.
        assertEquals(List.of(List.of(1L), List.of(2L)), query("SELECT ID FROM EVENTS ORDER BY ID"));
    }

    @Test
    void dialectVersionsDriverAndClientInfo() throws Exception {
        JsonObject dialect = Json.createReader(new StringReader(protocol.getDialectProperties())).readObject();
        assertEquals("SQL92_ENTRY", dialect.getString("sql92-level"));
        // H2 quotes identifiers with a double quote.
        assertEquals("\"", dialect.getString("identifier-quote-string"));
        assertEquals(".", dialect.getString("catalog-separator"));
        assertTrue(dialect.getBoolean("support-outer-joins"));
        assertTrue(dialect.getString("string-functions").contains("concat"));

        // The driver version must equal H2's full version constant.
        assertEquals(org.h2.engine.Constants.FULL_VERSION, protocol.getDriverVersionString());
        assertTrue(protocol.getServerVersionString().startsWith("2."));
        assertEquals("4.3", protocol.getDriverJDBCVersionString());
        assertEquals("H2 JDBC Driver", protocol.getDriverName());
        // 7 comes from open.
        assertEquals(7, protocol.getProtocolId());

        assertTrue(protocol.isConnected(1));
        protocol.close();
        // A second close is expected not to throw.
        protocol.close();
    }

    @Test
    void parentClassLoaderTakesOnlyPrefixedClassesFromTheSystemLoader() throws Exception {
        // The platform loader is the parent, and the system loader serves only names starting with
        // com.elverel.jdbc.Schema.
        ParentClassLoader loader = new ParentClassLoader(ClassLoader.getPlatformClassLoader(),
                ClassLoader.getSystemClassLoader(), new String[] { "com.elverel.jdbc.Schema" });
        assertEquals(java.sql.Driver.class, loader.loadClass("java.sql.Driver"));
        // The prefix is matched at the start of the name, so SchemaIndices comes from the system
        // loader.
        assertEquals(SchemaIndices.class, loader.loadClass("com.elverel.jdbc.SchemaIndices"));
        // BinaryType lacks the prefix and the platform loader cannot find it.
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.elverel.jdbc.BinaryType"));
        // With null prefixes, getResource is expected to find no such class file at all.
        assertNull(new ParentClassLoader(ClassLoader.getPlatformClassLoader(), ClassLoader.getSystemClassLoader(), null)
                .getResource("com/elverel/jdbc/BinaryType.class"));
    }
}
