/*
 * Drives the OData protocol against a scripted server started once per class. serve logs every
 * request into REQUESTS and picks a resource document by path and by whether a query is present.
 * It then rewrites BASE in that document to the live root URL, so links lead back to the same
 * server. open builds a protocol with basic credentials, and micros, seen, nanos and day turn
 * readable values into the cell encodings that result rows carry. The server and the request log
 * are shared by all tests, so the test that checks the log clears it first.
 */
package com.elverel.odata;

import static com.elverel.jdbc.JDBCProtocolImplTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.BlockBuilder;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.odata.ODataProtocolImpl.LocalDataType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.core.ODataClientFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OData jobs, called on ODataProtocolImpl as a host calls them, against a loopback HTTP server
 * that serves the documents under src/test/resources/odata (V4 at /v4, V2 at /v2).
 */
class ODataProtocolImplTest {

    /**
     * The header that open's credentials should produce: the Basic scheme with base64 of
     * user:password, matched against each logged request.
     */
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("ada:pw".getBytes(StandardCharsets.UTF_8));

    /** Each request as "path Authorization OData-MaxVersion". */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    /**
     * Root URL with the port the system picked; serve uses it for BASE substitution and tests use
     * it to build URLs.
     */
    private static String base;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, backlog 0 takes the system default, and
        // binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ODataProtocolImplTest::serve);
        server.start();
        // The address is written as the numeric literal, so the /away redirect can swap in
        // localhost and name a different host on the same port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // getFirst yields null for a missing header, which is logged as the word null; that is how
        // the log shows requests without OData-MaxVersion.
        REQUESTS.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                + exchange.getRequestHeaders().getFirst("OData-MaxVersion"));
        // A query means the second page: only next links carry one.
        boolean next = exchange.getRequestURI().getRawQuery() != null;
        String doc;
        // Routes by path alone; next only chooses the second page for the two feeds.
        switch (path) {
            case "/v4":
            case "/v4/":
                doc = "v4/service.json";
                break;
            case "/v4/$metadata":
                doc = "v4/metadata.xml";
                break;
            case "/v4/People":
                doc = next ? "v4/people2.json" : "v4/people1.json";
                break;
            case "/v2": // any 200 without a version-4 OData-Version header
            case "/v2/$metadata":
                doc = "v2/metadata.xml";
                break;
            case "/v2/Products":
                doc = next ? "v2/products2.xml" : "v2/products1.xml";
                break;
            // Relative redirect to /v4 on the same host and port.
            case "/old":
                exchange.getResponseHeaders().add("Location", "/v4");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            case "/away":
                // Absolute redirect to the same port under the host name localhost, which counts
                // as another host.
                exchange.getResponseHeaders().add("Location", base.replace("127.0.0.1", "localhost") + "/v4");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            // Any other path, such as /locked, is refused with 401 and no body (length -1).
            default:
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
        }
        byte[] body;
        // Documents load from /odata on the test classpath. BASE is replaced with the live root so
        // that service and next links point at this server.
        try (InputStream in = ODataProtocolImplTest.class.getResourceAsStream("/odata/" + doc)) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("BASE", base).getBytes(StandardCharsets.UTF_8);
        }
        // JSON documents go out as application/json, V2 product feeds as Atom, and the rest as
        // plain XML.
        exchange.getResponseHeaders().add("Content-Type", doc.endsWith(".json") ? "application/json"
                : doc.startsWith("v2/products") ? "application/atom+xml" : "application/xml");
        if (doc.startsWith("v4")) {
            // The server's own header class sends this name as "Odata-version".
            exchange.getResponseHeaders().add("OData-Version", "4.0");
        }
        // Sends the exact body length, so the response has a fixed length rather than chunks.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Every protocol gets the same basic credentials, and the URL is the live root plus the path.
     */
    private static ODataProtocolImpl open(String path) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("username", "ada");
        properties.put("password", "pw");
        return new ODataProtocolImpl(base + path, 3, properties);
    }

    /**
     * Encodes a wall clock as microseconds since the epoch, taking the clock as UTC; for example,
     * 1970-01-01T00:00:01 gives 1_000_000.
     */
    private static long micros(String wallClock) {
        return LocalDateTime.parse(wallClock).toEpochSecond(ZoneOffset.UTC) * 1_000_000L;
    }

    /** An Edm.DateTimeOffset cell: the JVM zone's wall clock at that instant. */
    private static long seen(String instant) {
        // Moves the instant into the JVM default zone before encoding, so the expected value
        // follows that zone. Under UTC, 2024-03-05T10:30:00Z gives the same value as micros of
        // 2024-03-05T10:30:00.
        return micros(LocalDateTime.ofInstant(Instant.parse(instant), ZoneId.systemDefault()).toString());
    }

    /**
     * Nanoseconds since midnight: 06:30:15 is 23_415 seconds, so the result is 23_415_000_000_000.
     */
    private static long nanos(String time) {
        return LocalTime.parse(time).toNanoOfDay();
    }

    /**
     * Days since 1970-01-01: 1970-01-02 gives 1.
     */
    private static long day(String date) {
        return LocalDate.parse(date).toEpochDay();
    }

    @Test
    void connectProbesTheVersionFollowsSameHostRedirectsAndSendsBasicAuth() throws Exception {
        // The log is shared, so it is emptied before this test's opens.
        REQUESTS.clear();
        // Opening /v4 sends a single probe, and its version-4 answer is reported as 4.
        assertEquals("4", open("/v4").getDriverVersionString());
        Protocol v2 = open("/v2");
        // A 200 without a version-4 header is reported as None; the listing that follows reads
        // /v2/$metadata.
        assertEquals("None", v2.getDriverVersionString());
        v2.enumerateTables(null, null, null, false, false);

        // The redirect's target becomes the service root: the listing asks /v4/, not /old/.
        Protocol moved = open("/old");
        assertEquals("4", moved.getDriverVersionString());
        // The listing after the redirect yields the two V4 entity sets in one block.
        assertEquals(2, moved.enumerateTables(null, null, null, false, false).nextBlockImpl().getRowsCount());

        // A redirect to another host fails with the redirect's own status.
        ODataException away = assertThrows(ODataException.class, () -> open("/away"));
        assertEquals(302, away.getStatusCode());
        // The 401 for an unknown path surfaces as the exception's status.
        ODataException locked = assertThrows(ODataException.class, () -> open("/locked"));
        assertEquals(401, locked.getStatusCode());

        // Probes, V2 requests and the V4 client all send the Authorization; the V4 client also sends
        // the probed version as OData-MaxVersion.
        assertEquals(List.of("/v4 " + AUTH + " null", "/v2 " + AUTH + " null", "/v2/$metadata " + AUTH + " null",
                "/old " + AUTH + " null", "/v4 " + AUTH + " null", "/v4/ " + AUTH + " 4.0", "/away " + AUTH + " null",
                "/locked " + AUTH + " null"),
                REQUESTS);
    }

    @Test
    void enumerateTablesListsTheEntitySetsInOneBlock() throws Exception {
        List<Integer> blocks = new ArrayList<>();
        // Each row has a null catalog, a null schema and the entity set name, in the same shape
        // for V4 and V2.
        assertEquals(List.of(Arrays.asList(null, null, "People"), Arrays.asList(null, null, "Teams")),
                rows(open("/v4").enumerateTables(null, null, null, false, false), blocks));
        assertEquals(List.of(Arrays.asList(null, null, "Products"), Arrays.asList(null, null, "Stock")),
                rows(open("/v2").enumerateTables(null, null, null, false, false), blocks));
        // Each listing arrives as a single block of two rows.
        assertEquals(List.of(2, 2), blocks);
    }

    /**
     * One line per column: name and remote type, then precision, scale and character length after
     * p, s and l, then the nullable, varChar and complex flags when set.
     */
    private static List<String> describe(ProtobufMetadata.MetadataMessage metadata) {
        List<String> columns = new ArrayList<>();
        for (ProtobufMetadata.ColumnMetadata c : metadata.getColumnMetadataList()) {
            columns.add(c.getRemoteName() + " " + c.getRemoteType() + " p" + c.getPrecision() + " s" + c.getScale()
                    + " l" + c.getCharacterLength() + (c.getNullable() ? " null" : "") + (c.getVarChar() ? " var" : "")
                    + (c.getComplexType() ? " complex" : ""));
        }
        return columns;
    }

    @Test
    void readMetadataFlattensComplexPropertiesAndKeepsTheFacets() throws Exception {
        Protocol v4 = open("/v4");
        // Scale reads -1 unless a scale facet is given, and the enum-typed Color maps to RDT_NULL
        // with scale 0. The complex Address is flattened into Address_City and Address_Zip, each
        // flagged complex. Only Id is not nullable, and the string length facet becomes the
        // character length.
        assertEquals(List.of("Id RDT_I8 p0 s-1 l0", "Name RDT_STR p0 s-1 l40 null var", "Score RDT_DECIMAL p9 s2 l0 null",
                "Ratio RDT_R8 p0 s-1 l0 null", "Active RDT_BOOL p0 s-1 l0 null", "Born RDT_DBDATE p0 s-1 l0 null",
                "Wakes RDT_DBTIME p0 s-1 l0 null", "Seen RDT_DBTIMESTAMP p0 s-1 l0 null", "Color RDT_NULL p0 s0 l0 null",
                "Address_City RDT_STR p0 s-1 l0 null var complex", "Address_Zip RDT_I4 p0 s-1 l0 null complex",
                "Badge RDT_STR p0 s-1 l0 null var"),
                describe(v4.readMetadata(null, null, "People", false)));
        // A precision facet without a scale keeps scale -1.
        assertEquals(List.of("Id RDT_I4 p0 s-1 l0", "Budget RDT_DECIMAL p12 s-1 l0 null"),
                describe(v4.readMetadata(null, null, "Teams", false)));

        Protocol v2 = open("/v2");
        // V2 flattens the complex Ship_To in the same way; its DateTime maps to RDT_DBTIMESTAMP,
        // and the decimal Zip keeps precision 5.
        assertEquals(List.of("ID RDT_I4 p0 s-1 l0", "Name RDT_STR p0 s-1 l30 null var", "Price RDT_DECIMAL p10 s2 l0 null",
                "Rating RDT_R8 p0 s-1 l0 null", "InStock RDT_BOOL p0 s-1 l0 null", "Released RDT_DBTIMESTAMP p0 s-1 l0 null",
                "Opens RDT_DBTIME p0 s-1 l0 null", "Ship_To_City RDT_STR p0 s-1 l0 null var complex",
                "Ship_To_Zip RDT_DECIMAL p5 s-1 l0 null complex", "Code RDT_STR p0 s-1 l0 null var",
                "Data RDT_STR p0 s-1 l0 null var", "Stamp RDT_DBTIMESTAMP p0 s-1 l0 null"),
                describe(v2.readMetadata(null, null, "Products", false)));

        for (String root : new String[] { "/v4", "/v2" }) {
            // An unknown entity set fails under both versions with a message naming the set and
            // the service root.
            Exception unknown = assertThrows(Exception.class, () -> open(root).readMetadata(null, null, "Nope", false));
            assertEquals("Requested entity Nope not found for URL: " + base + root, unknown.getMessage());
        }
    }

    @Test
    void runQueryReadsEveryPageInBlocksOfTypedValues() throws Exception {
        // runQuery takes the full feed URL; the cast gives access to setBlockCapacity.
        ODataResultSet people = (ODataResultSet) open("/v4").runQuery(base + "/v4/People", new ArrayList<>());
        // Capacity 2 splits each three-row page into blocks of 2 and 1.
        people.setBlockCapacity(2);
        List<Integer> blocks = new ArrayList<>();
        // Int64 and Int32 come back as Long, Decimal and Double as Double, Date as an epoch day
        // and TimeOfDay as nanoseconds. DateTimeOffset becomes the local wall clock in
        // microseconds, enum members come back by name, and flattened complex values follow in
        // column order. Rows lacking values get null cells.
        assertEquals(List.of(
                List.of(1L, "Ada", 12.5, 0.25, true, day("1990-05-01"), nanos("06:30:15"), seen("2024-03-05T10:30:00Z"), "Red", "Pécs", 7621L),
                List.of(2L, "Béla", 3.0, 1.5, false, day("1985-12-31"), nanos("23:59:59"), seen("2022-12-31T23:00:00Z"), "Green", "Győr", 9021L),
                List.of(3L, "Cecil", 0.0, -2.75, true, day("2000-02-29"), 0L, seen("2000-02-29T12:00:00Z"), "Red", "Eger", 3300L),
                Arrays.asList(4L, null, null, null, null, null, null, null, null, null, null),
                Arrays.asList(5L, null, null, null, null, null, null, null, null, null, null, "B-2"),
                Arrays.asList(6L, null, null, null, null, null, null, null, null, null, null, "B-3")),
                rows(people, blocks));
        // Page one has three rows: two blocks, then page two's three rows.
        assertEquals(List.of(2, 1, 2, 1), blocks);
        // The result set carries the same column metadata that readMetadata gives for the set.
        assertEquals(describe(open("/v4").readMetadata(null, null, "People", false)), describe(people.getProtobufMetadata()));
    }

    @Test
    void runQueryReadsEveryV2PageInTheColumnsOrder() throws Exception {
        List<Integer> blocks = new ArrayList<>();
        // No capacity is set here, and each of the two pages comes out as its own block.
        ODataResultSet products = (ODataResultSet) open("/v2").runQuery(base + "/v2/Products", new ArrayList<>());
        // V2 cells: DateTime as its sent wall clock in UTC micros, Time as nanoseconds, Ship_To
        // flattened and the decimal Zip as a Double. The Guid and binary values come back as their
        // text, and Stamp as the local wall clock of its instant.
        assertEquals(List.of(
                List.of(1L, "Bread", 2.5, 4.5, true, micros("1992-01-01T10:20:30"), nanos("08:30"), "Pécs", 7621.0,
                        "0f8fad5b-d9cb-469f-a165-70867728950e", "SGVsbG8=", seen("2024-02-29T06:30:00Z")),
                Arrays.asList(2L, "Milk", 1.0, -3.0, false, micros("2005-10-01T00:00:00"), nanos("23:59:59"), "Győr", 9021.0, null,
                        null, seen("2024-02-29T06:30:00Z")),
                Arrays.asList(3L, null, null, null, null, null, null, null, null, null, null, null)),
                rows(products, blocks));
        assertEquals(List.of(2, 1), blocks);

        // A property path in a query option is not taken for the entity set (the server answers a
        // query with page two).
        assertEquals(List.of(Arrays.asList(3L, null, null, null, null, null, null, null, null, null, null, null)),
                rows(open("/v2").runQuery(base + "/v2/Products?$orderby=Ship_To/City", new ArrayList<>()), new ArrayList<>()));
    }

    @Test
    void v2DateTimeKeepsTheSentWallClockInAnyZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half-hour offset. The default zone is JVM-wide, so finally restores it for
        // the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        try {
            List<List<Object>> products = rows(open("/v2").runQuery(base + "/v2/Products", new ArrayList<>()), new ArrayList<>());
            // The DateTime cell equals micros of the sent wall clock, whatever the default zone.
            assertEquals(micros("2005-10-01T00:00:00"), products.get(1).get(5));
            // One instant sent with "Z" and with "+05:30" gives one cell in this zone too.
            assertEquals(seen("2024-02-29T06:30:00Z"), products.get(0).get(11));
            assertEquals(seen("2024-02-29T06:30:00Z"), products.get(1).get(11));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void nextUriKeepsTheFeedRootAndTakesTheNextLinksRawQuery() throws Exception {
        String root = base + "/v4/People";
        // With no next link the URI is the feed root itself.
        assertEquals(URI.create(root), ODataResultSet.generateNextURIImpl(root, Optional.empty()));
        // The next link's host and path are dropped, and its raw query, still percent-encoded, is
        // put on the feed root.
        assertEquals(URI.create(root + "?$skiptoken=a%20b"), ODataResultSet.generateNextURIImpl(root,
                Optional.of(URI.create("http://elsewhere/svc/People?$skiptoken=a%20b"))));
    }

    @Test
    void redirectsStayOnTheHostAndNeverLeaveHttps() throws Exception {
        // Host names compare case-insensitively, and a move from http to https or to another port
        // is allowed.
        assertTrue(ODataProtocolImpl.isSameHostRedirect(new URL("http://Svc.test/a"), new URL("https://svc.test:8443/b")));
        // Going down from https to http is refused.
        assertFalse(ODataProtocolImpl.isSameHostRedirect(new URL("https://svc.test/a"), new URL("http://svc.test/a")));
        // A host that merely starts with the original name is refused.
        assertFalse(ODataProtocolImpl.isSameHostRedirect(new URL("https://svc.test/a"), new URL("https://svc.test.other/a")));
    }

    @Test
    void valuesAreBoundByTheColumnsType() throws Exception {
        ODataProtocolImpl protocol = open("/v4");
        // Olingo's client object factory builds the primitive values to bind.
        ClientPrimitiveValue.Builder value = ODataClientFactory.getClient().getObjectFactory().newPrimitiveValueBuilder();
        BlockBuilder actual = new BlockBuilder();
        // Each call binds one value given its OData type and the column's local type, and the ten
        // cells form one row. A double bound to INTEGER is cut toward zero, so -3.9 gives -3.
        protocol.bindDataValue(actual, value.buildDouble(-3.9), LocalDataType.REAL, LocalDataType.INTEGER);
        // A numeric string binds as its number.
        protocol.bindDataValue(actual, value.buildString("42"), LocalDataType.STRING, LocalDataType.INTEGER);
        // An empty string for a REAL column gives null.
        protocol.bindDataValue(actual, value.buildString(""), LocalDataType.STRING, LocalDataType.REAL);
        // A nonzero integer binds true to a BOOLEAN, while the string yes gives false.
        protocol.bindDataValue(actual, value.buildInt32(2), LocalDataType.INTEGER, LocalDataType.BOOLEAN);
        protocol.bindDataValue(actual, value.buildString("yes"), LocalDataType.STRING, LocalDataType.BOOLEAN);
        // An integer for DATETIME, DATE or TIME counts seconds: 86400 is one day after the epoch,
        // and 90 becomes 90_000 milliseconds.
        protocol.bindDataValue(actual, value.buildInt64(86400L), LocalDataType.INTEGER, LocalDataType.DATETIME);
        protocol.bindDataValue(actual, value.buildInt64(86400L), LocalDataType.INTEGER, LocalDataType.DATE);
        protocol.bindDataValue(actual, value.buildInt32(90), LocalDataType.INTEGER, LocalDataType.TIME);
        // An integer bound to STRING becomes its text.
        protocol.bindDataValue(actual, value.buildInt32(7), LocalDataType.INTEGER, LocalDataType.STRING);
        // A V2 value that does not convert to its column's type becomes null.
        protocol.addDataToBlockV2(actual, "seven", RemoteDataType.RDT_I4);
        // next closes the row in each builder before their blocks are compared.
        actual.next();

        BlockBuilder expected = new BlockBuilder();
        expected.addLong(-3);
        expected.addLong(42);
        expected.addNull();
        expected.addBoolean(true);
        expected.addBoolean(false);
        expected.addTimestamp(Timestamp.from(Instant.ofEpochSecond(86400)));
        expected.addDate(new Date(86400_000L));
        expected.addTime(new Time(90_000L));
        expected.addString("7");
        expected.addNull();
        expected.next();
        assertEquals(expected.getBlock(), actual.getBlock());

        // Type names map case-insensitively: Guid to STRING, SByte to INTEGER, DateTimeOffset to
        // DATETIME, and an unknown namespaced type to NULL.
        assertEquals(List.of(LocalDataType.STRING, LocalDataType.INTEGER, LocalDataType.DATETIME, LocalDataType.NULL),
                List.of(ODataProtocolImpl.getLocalDataType("Edm.Guid"), ODataProtocolImpl.getLocalDataType("EDM.SBYTE"),
                        ODataProtocolImpl.getLocalDataType("Edm.DateTimeOffset"), ODataProtocolImpl.getLocalDataType("Test.Color")));
    }
}
