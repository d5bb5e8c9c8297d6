/*
 * Checks JDBC-side rules with hand-built inputs: metadata records turned into protobuf and JSON,
 * byte columns packed by column() and bound through DataInserter into an in-memory H2 table,
 * result sets read back through ProtobufJDBCResultSet, and name escaping in JDBCProtocolImpl. Rows
 * are read back through JDBCProtocolImplTest.rows. That helper returns the rows and appends each
 * block's row count to the list it is given. Each database test opens its own named in-memory
 * database, so no test sees another test's tables.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.example.DataConnectionExample;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The rules the JDBC jobs rest on: type mapping and JSON of the metadata, the binary column
 * format and its binders, block capacity and padding trims, and name escaping.
 */
class JDBCRulesTest {

    /**
     * Sets only the type code, type name and precision, then converts with the flagless
     * toProtobuf(). Each case in metadataTypeMapping therefore shows how those three inputs alone
     * choose the remote type.
     */
    private static RemoteDataType map(int type, String name, Integer precision) {
        JDBCMetadataRecord r = new JDBCMetadataRecord();
        r.setRemoteType(type);
        r.setRemoteTypeName(name);
        r.setPrecision(precision);
        return r.toProtobuf().getRemoteType();
    }

    @Test
    void metadataTypeMapping() {
        // For STRUCT and OTHER the type name decides: these two names map to RDT_UDT, while an
        // unrecognised struct name falls to RDT_NULL.
        assertEquals(RemoteDataType.RDT_UDT, map(Types.STRUCT, "MDSYS.SDO_GEOMETRY", 0));
        assertEquals(RemoteDataType.RDT_UDT, map(Types.OTHER, "geography", 0));
        assertEquals(RemoteDataType.RDT_NULL, map(Types.STRUCT, "MY_TYPE", 0));
        // The name uuid under OTHER maps to GUID, and a VARBINARY still becomes a UDT when its
        // name is hierarchyid.
        assertEquals(RemoteDataType.RDT_GUID, map(Types.OTHER, "uuid", 0));
        assertEquals(RemoteDataType.RDT_UDT, map(Types.VARBINARY, "hierarchyid", 0));
        // BIT is split by precision: 1 gives a boolean, 8 gives a string.
        assertEquals(RemoteDataType.RDT_BOOL, map(Types.BIT, "BIT", 1));
        assertEquals(RemoteDataType.RDT_STR, map(Types.BIT, "BIT", 8));
        assertEquals(RemoteDataType.RDT_R8, map(Types.FLOAT, "FLOAT", 0));
        assertEquals(RemoteDataType.RDT_R4, map(Types.REAL, "REAL", 0));
        assertEquals(RemoteDataType.RDT_WSTR, map(Types.NCHAR, "NCHAR", 3));
        // Zoned timestamps are recognised by type code -101, or by JAVA_OBJECT with a matching
        // name. A precision of 6 inside the name maps, while 10 does not and gives RDT_NULL.
        assertEquals(RemoteDataType.RDT_DBTIMESTAMP, map(-101, "TIMESTAMP WITH TIME ZONE", 0));
        assertEquals(RemoteDataType.RDT_DBTIMESTAMP, map(Types.JAVA_OBJECT, "TIMESTAMP(6) WITH TIME ZONE", 0));
        assertEquals(RemoteDataType.RDT_NULL, map(Types.JAVA_OBJECT, "TIMESTAMP(10) WITH TIME ZONE", 0));
        // TIMESTAMP_WITH_TIMEZONE needs the flag; without it the type name is not looked at.
        assertEquals(RemoteDataType.RDT_NULL, map(Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP WITH TIME ZONE", 0));
        JDBCMetadataRecord r = new JDBCMetadataRecord();
        r.setRemoteType(Types.TIMESTAMP_WITH_TIMEZONE);
        r.setRemoteTypeName("TIMESTAMP WITH TIME ZONE");
        assertEquals(RemoteDataType.RDT_DBTIMESTAMP, r.toProtobuf(true).getRemoteType());
    }

    @Test
    void metadataJsonAndProtobufLeaveOutUnsetAndZeroFields() throws Exception {
        JDBCMetadataRecord r = new JDBCMetadataRecord();
        r.setRemoteName("NAME");
        r.setRemoteAlias("Name");
        r.setRemoteType(Types.VARCHAR);
        // Scale 0 is set on purpose: a zero scale is left out of the JSON, while the protobuf
        // still reads back 0.
        r.setScale(0);
        r.setPrecision(20);
        r.setNullable(false);
        JsonObject json = r.toJson();
        // The alias is written under the label tag, and its own remoteAlias tag stays absent.
        assertEquals("Name", json.getString(JDBCMetadataRecord.tagLabel));
        assertFalse(json.containsKey(JDBCMetadataRecord.tagRemoteAlias));
        assertFalse(json.containsKey(JDBCMetadataRecord.tagScale));
        assertEquals(20, json.getInt(JDBCMetadataRecord.tagPrecision));
        // A VARCHAR is tagged with the ordinal of JsonValueType.STRING as its wire type. Nullable
        // false is still written, unlike the zero scale.
        assertEquals(JsonValueType.STRING.ordinal(), json.getInt(JDBCMetadataRecord.tagWireType));
        assertFalse(json.getBoolean(JDBCMetadataRecord.tagNullable));
        // toString of a list puts each record's JSON object into a metadata array inside one outer
        // object.
        assertEquals("{\"metadata\":[" + json + "]}", JDBCMetadataRecord.toString(List.of(r)));

        ColumnMetadata c = r.toProtobuf();
        assertTrue(c.getVarChar());
        assertEquals(0, c.getScale());
        assertEquals(20, c.getPrecision());
        assertEquals(RemoteDataType.RDT_STR, c.getRemoteType());
    }

    /**
     * Packs values in the column format the binders read: for each value, a one-byte null flag (1
     * for null, 0 otherwise), then the value in its own width, big-endian as ByteBuffer writes by
     * default. A null, or a value of any other class, writes the flag alone. For example,
     * column(3, null) gives the six bytes 00 00 00 00 03 01.
     */
    private static ByteBuffer column(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(256);
        for (Object v : values) {
            b.put((byte) (v == null ? 1 : 0));
            if (v instanceof Byte) {
                b.put((Byte) v);
            } else if (v instanceof Short) {
                b.putShort((Short) v);
            } else if (v instanceof Integer) {
                b.putInt((Integer) v);
            } else if (v instanceof Long) {
                b.putLong((Long) v);
            } else if (v instanceof Float) {
                b.putFloat((Float) v);
            } else if (v instanceof Double) {
                b.putDouble((Double) v);
            }
        }
        // Flipping sets the limit to the bytes written and rewinds to 0, so the binder reads
        // exactly these rows.
        b.flip();
        return b;
    }

    @Test
    void bindersReadEachParameterTypeFromTheColumnFormat() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:binders", "sa", "")) {
            c.createStatement().execute("CREATE TABLE T (A TINYINT, B SMALLINT, C INT, D BIGINT, E REAL,"
                    + " F DOUBLE, G BOOLEAN, H TIMESTAMP, I DECIMAL(10, 2))");
            // The same binds run twice, once for each value of the third DataInserter argument.
            // The table therefore ends with four rows: values, nulls, values, nulls.
            for (boolean coerce : new boolean[] { false, true }) {
                DataInserter inserter = new DataInserter(c.prepareStatement("INSERT INTO T VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"),
                        false, coerce, false);
                // Each column holds two rows, a value and then a null; the second bindColumn
                // argument is the zero-based parameter index.
                inserter.bindColumn(column((byte) 1, null), 0);
                inserter.bindColumn(column((short) 2, null), 1);
                inserter.bindColumn(column(3, null), 2);
                inserter.bindColumn(column(4L, null), 3);
                inserter.bindColumn(column(5.5f, null), 4);
                inserter.bindColumn(column(6.25, null), 5);
                // With coerceIntToBool the BOOLEAN column is 4-byte integers, else one byte.
                inserter.bindColumn(coerce ? column(7, null) : column((byte) 0, null), 6);
                // TIMESTAMP and DECIMAL parameters take the string column format from
                // DataConnectionExample.column rather than packed numbers.
                inserter.bindColumn(DataConnectionExample.column("2024-02-29 10:11:12.5", null).asReadOnlyByteBuffer(), 7);
                inserter.bindColumn(DataConnectionExample.column("12.34", null).asReadOnlyByteBuffer(), 8);
                assertTrue(inserter.batch(2));
                inserter.close();
            }
            // Reads the table back in binary format with a block capacity of 10, so all four rows
            // fit in one block.
            ProtobufJDBCResultSet rs = new ProtobufJDBCResultSet(c.createStatement().executeQuery("SELECT * FROM T"),
                    SerializedResultSet.Format.Binary, Optional.empty(), 10, false, false, true);
            List<List<Object>> rows = JDBCProtocolImplTest.rows(rs, new ArrayList<>());
            // Integer types come back as Long and REAL is widened to Double. The timestamp is
            // microseconds of its wall clock taken as UTC, so the .5 second adds 500_000. The
            // decimal comes back as its text.
            List<Object> expected = List.of(1L, 2L, 3L, 4L, 5.5, 6.25, false,
                    java.time.LocalDateTime.parse("2024-02-29T10:11:12.5").toEpochSecond(java.time.ZoneOffset.UTC) * 1_000_000L + 500_000L,
                    "12.34");
            assertEquals(expected, rows.get(0));
            // Row 2 comes from the coerce pass, where the integer 7 was bound to the BOOLEAN
            // column and reads back as true.
            assertEquals(true, rows.get(2).get(6));
            // A null flag gives null in every one of the nine columns.
            assertEquals(java.util.Collections.nCopies(9, null), rows.get(1));
        }
    }

    @Test
    void blockCapacityAndPaddingTrims() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:trims", "sa", "")) {
            // Five equal rows: CHAR(4) pads 'ab' to four characters, the VARCHAR keeps its own two
            // trailing spaces, and DEC holds 1.50.
            c.createStatement().execute("CREATE TABLE P AS SELECT CAST('ab' AS CHAR(4)) AS FIXED,"
                    + " CAST('cd  ' AS VARCHAR(8)) AS VAR, CAST(1.50 AS DECIMAL(5, 2)) AS DEC FROM SYSTEM_RANGE(1, 5)");
            List<Object> results = new ArrayList<>();
            // Three settings of the two trim flags given to the result set: neither, the first
            // alone, the second alone.
            for (boolean[] caps : new boolean[][] { { false, false }, { true, false }, { false, true } }) {
                Statement s = c.createStatement();
                ProtobufJDBCResultSet rs = new ProtobufJDBCResultSet(s.executeQuery("SELECT * FROM P"),
                        SerializedResultSet.Format.Binary, Optional.of(s), 2, caps[0], caps[1], false);
                List<Integer> blocks = new ArrayList<>();
                results.add(JDBCProtocolImplTest.rows(rs, blocks).get(0));
                assertEquals(List.of(2, 2, 1), blocks);
                assertTrue(s.isClosed());
            }
            // The first flag trims only the CHAR padding; the second trims trailing spaces from
            // CHAR and VARCHAR alike. The decimal reads as 1.5 under every setting.
            assertEquals(List.of(List.of("ab  ", "cd  ", 1.5), List.of("ab", "cd  ", 1.5), List.of("ab", "cd", 1.5)), results);
        }
        // A result set made with no arguments reports no data.
        assertFalse(new ProtobufJDBCResultSet().hasMoreData());
    }

    @Test
    void escapingUsesTheDriversEscapeCharacter() throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("user", "sa");
        JDBCProtocolImpl protocol = new JDBCProtocolImpl("jdbc:h2:mem:escape", properties, new HashMap<>());
        // Underscore and backslash each get the escape character in front, while percent is left
        // alone, so A_B\C% becomes A\_B\\C%.
        assertEquals("A\\_B\\\\C%", protocol.escapeNames("A_B\\C%"));
        assertEquals(null, protocol.escapeNames(null));
        // close drops the connection, but the protocol is still used after it.
        protocol.close();
        // Without a connection the escape string cannot be read, and backslash is used.
        assertEquals("A\\_B", protocol.escapeNames("A_B"));
    }
}
