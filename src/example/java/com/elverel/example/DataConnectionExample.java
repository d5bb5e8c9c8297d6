/*
 * Demonstrates the Protocol API from end to end, choosing the OData path when any argument is
 * given and the JDBC path otherwise. The JDBC path creates a table in an in-memory H2 database and
 * feeds it three rows through a DataInserter, using binary columns built by the column overloads.
 * It then prints the table list, the column metadata and a parameterised query through print. The
 * OData path lists entity sets and prints the first block of the first one. print, printColumns
 * and printRows share the output format: column names first, then each row with its cells joined
 * by " | ".
 */
package com.elverel.example;

import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the library as a host would. Without arguments: an in-memory H2 database gets a table,
 * rows through a DataInserter in the binary column format, and is then browsed and queried. With
 * an OData service URL (and optionally a user name and password): its entity sets are listed and
 * the first block of the first one is printed.
 */
public class DataConnectionExample {

    public static void main(String[] args) throws Exception {
        // Any argument at all selects OData, with args[0] taken as the service URL.
        if (args.length > 0) {
            runOData(args);
        } else {
            runJdbc();
        }
    }

    private static void runJdbc() throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("user", "sa");
        HashMap<String, String> attr = new HashMap<>();
        Protocol protocol = new JDBCProtocolImpl("jdbc:h2:mem:example", properties, attr, 1);
        try {
            // The result of the DDL is never read, only closed.
            protocol.runQuery("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(50), SCORE DOUBLE)", null).close();

            DataInserter inserter = protocol.makeDataInserter("INSERT INTO PEOPLE VALUES (?, ?, ?)");
            // Columns are listed in parameter order with one entry per row, so these three make
            // the rows (1, Ada, 9.5), (2, Grace, NULL) and (3, NULL, 7.25).
            List<ByteString> columns = new ArrayList<>();
            columns.add(column(1, 2, 3));
            columns.add(column("Ada", "Grace", null));
            columns.add(column(9.5, null, 7.25));
            // Stream index 0 is the first index the inserter accepts, and numRows 3 must match the
            // entries in each column because every row takes one entry from each column.
            System.out.println("Inserted: " + inserter.insertData(0, columns, 3));
            // Closing the inserter turns auto-commit back on and closes its prepared statement.
            inserter.close();

            System.out.println("Tables:");
            print(protocol.enumerateTables(null, "PUBLIC", "%", false, false));

            System.out.println("Columns of PEOPLE:");
            // H2 stores unquoted names in upper case, so the schema and table are looked up as
            // PUBLIC and PEOPLE.
            for (ProtobufMetadata.ColumnMetadata c : protocol.readMetadata(null, "PUBLIC", "PEOPLE", false)
                    .getColumnMetadataList()) {
                System.out.println("  " + c.getRemoteName() + " " + c.getRemoteType() + " nullable=" + c.getNullable());
            }

            System.out.println("SELECT ID, NAME, SCORE FROM PEOPLE WHERE ID >= 2:");
            List<Object> parameters = new ArrayList<>();
            // The single ? is bound to 2L, so the query returns the rows with ID 2 and 3.
            parameters.add(2L);
            print(protocol.runQuery("SELECT ID, NAME, SCORE FROM PEOPLE WHERE ID >= ?", parameters));
        } finally {
            // The finally closes the protocol even when a step above throws.
            protocol.close();
        }
    }

    private static void runOData(String[] args) throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        // A user name and password are sent only when both are given; with two arguments, neither
        // is sent.
        if (args.length > 2) {
            properties.put("username", args[1]);
            properties.put("password", args[2]);
        }
        // A trailing slash is dropped so that the url + "/" + name built below has a single slash;
        // a URL ending "svc/" becomes one ending "svc".
        String url = args[0].endsWith("/") ? args[0].substring(0, args[0].length() - 1) : args[0];
        Protocol protocol = new ODataProtocolImpl(url, 1, properties);
        System.out.println("OData version: " + protocol.getDriverVersionString());
        ProtobufResultSet sets = protocol.enumerateTables(null, null, null, false, false);
        // Only the first block is read, so entity sets beyond it are not listed.
        DataStream.Block block = sets.nextBlockImpl();
        System.out.println("Entity sets:");
        for (DataStream.Row row : block.getRowsList()) {
            // The third cell (index 2) is read as the entity set name.
            System.out.println("  " + row.getCells(2).getStringValue());
        }
        if (block.getRowsCount() > 0) {
            String first = block.getRows(0).getCells(2).getStringValue();
            System.out.println("First block of " + first + ":");
            // The query for an entity set is its URL under the service, with no parameters.
            ProtobufResultSet rows = protocol.runQuery(url + "/" + first, new ArrayList<>());
            DataStream.Block data = rows.nextBlockImpl();
            printColumns(rows.getProtobufMetadata());
            printRows(data);
            // Only the first block is printed, and the result is closed without reading further
            // blocks.
            rows.close();
        }
        protocol.close();
    }

    private static void print(ProtobufResultSet result) throws Exception {
        printColumns(result.getProtobufMetadata());
        // hasMoreData is checked before each block, so an empty result prints only the header
        // line.
        while (result.hasMoreData()) {
            printRows(result.nextBlockImpl());
        }
        result.close();
    }

    private static void printColumns(ProtobufMetadata.MetadataMessage metadata) {
        List<String> names = new ArrayList<>();
        for (ProtobufMetadata.ColumnMetadata c : metadata.getColumnMetadataList()) {
            names.add(c.getRemoteName());
        }
        System.out.println("  " + String.join(" | ", names));
    }

    private static void printRows(DataStream.Block block) {
        for (DataStream.Row row : block.getRowsList()) {
            List<String> cells = new ArrayList<>();
            for (DataStream.Cell cell : row.getCellsList()) {
                // A null cell prints as NULL. Otherwise the field set in the value oneof is found
                // by its number and printed with String.valueOf, so one expression covers each
                // value type.
                cells.add(cell.getValueCase() == DataStream.Cell.ValueCase.NULL_VALUE ? "NULL"
                        : String.valueOf(cell.getField(cell.getDescriptorForType()
                                .findFieldByNumber(cell.getValueCase().getNumber()))));
            }
            System.out.println("  " + String.join(" | ", cells));
        }
    }

    /**
     * A column of INT values in the binary column format; null entries are nulls.
     */
    public static ByteString column(Integer... values) {
        // An entry takes at most 5 bytes (flag plus int) and a null takes 1. For (1, 2, 3) that is
        // 15 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 5);
        for (Integer v : values) {
            buffer.put((byte) (v == null ? 1 : 0));
            if (v != null) {
                buffer.putInt(v);
            }
        }
        // Only the bytes up to position are copied, which drops the unused space left by nulls.
        return ByteString.copyFrom(buffer.array(), 0, buffer.position());
    }

    /**
     * A column of DOUBLE values in the binary column format.
     */
    public static ByteString column(Double... values) {
        // An entry takes at most 9 bytes, so (9.5, null, 7.25) uses 9 + 1 + 9 = 19 of the 27
        // allocated.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 9);
        for (Double v : values) {
            buffer.put((byte) (v == null ? 1 : 0));
            if (v != null) {
                buffer.putDouble(v);
            }
        }
        return ByteString.copyFrom(buffer.array(), 0, buffer.position());
    }

    /**
     * A column of STRING values in the binary column format: a length, then UTF-8.
     */
    public static ByteString column(String... values) {
        // String lengths vary, so a growing output is used instead of a sized buffer.
        ByteString.Output out = ByteString.newOutput();
        for (String v : values) {
            // write(int) writes the low byte: 1 for null, 0 before a value.
            out.write(v == null ? 1 : 0);
            if (v != null) {
                byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
                // The length goes out as four big-endian bytes, the default order of ByteBuffer;
                // "Ada" gives flag 0, length 3, then 3 bytes.
                out.write(ByteBuffer.allocate(4).putInt(bytes.length).array(), 0, 4);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteString();
    }
}
