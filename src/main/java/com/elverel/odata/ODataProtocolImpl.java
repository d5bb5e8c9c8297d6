/*
 * Connects to an OData service over HTTP with Basic authentication and, at construction, probes
 * the service root to decide whether it speaks version 4, following same-host redirects. Table
 * listing, column metadata and row fetching then branch on that flag. The V4 branch uses an Olingo
 * client. The V2 branch reads `$metadata` and Atom feeds over plain connections. Column metadata
 * on both branches comes from a depth-first walk of entity and complex types, in which nested
 * properties become columns named by their property path joined with "_". Fetched values are
 * written into a BlockBuilder after the value's own type is bound to its column's local type.
 */
package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.util.ODataJavaClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataServiceDocumentRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientServiceDocument;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmComplexType;
import org.apache.olingo.odata2.api.edm.EdmElement;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import org.apache.olingo.odata2.api.edm.EdmNamed;
import org.apache.olingo.odata2.api.edm.EdmStructuralType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.edm.provider.Facets;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protocol whose behavior is fixed by the version probe in the constructor: every public entry
 * point checks m_isODataV4 and takes either the Olingo client path or the hand-built V2 path.
 */
public class ODataProtocolImpl extends Protocol {
    private static final Logger LOGGER = LoggerFactory.getLogger(ODataProtocolImpl.class);
    /**
     * Set once by the constructor and never changed; it selects the V2 or V4 branch in
     * enumerateTables, readMetadataImpl and runQuery.
     */
    private final boolean m_isODataV4;
    /**
     * Null when the service is not version 4, so fetch, enumerateEntitySetsV4 and
     * readMetadataForEntitySet may only be reached when m_isODataV4 is true.
     */
    private final ODataJavaClient m_client;
    /**
     * Name of the response header that the probe reads to detect version 4; it is matched ignoring
     * case.
     */
    private static final String ODATA_VERSION = "OData-Version";
    private static final String HTTP_HEADER_ACCEPT = "Accept";
    private static final String HTTP_HEADER_AUTH = "Authorization";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String MIME_TYPE_APPLICATION_JSON = "application/json";
    private static final String MIME_TYPE_APPLICATION_XML = "application/xml";

    /**
     * Not final because the probe replaces it with a redirect target. It is kept without a
     * trailing slash so that appending "/$metadata" gives exactly one separator.
     */
    private String m_serviceUrl;
    /**
     * Computed once from the credentials and sent on every request, both by the probe and V2
     * connections and, through the client, by V4 requests.
     */
    private final String m_authHeader;
    /**
     * Set only when the probe finds a header value starting with "4", for example "4.0". It is
     * then handed to the client.
     */
    private String m_odataVersion;

    /**
     * The order of the steps below matters: the probe sends m_authHeader and may rewrite
     * m_serviceUrl, and the client is built from the probe's results.
     */
    public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties) throws Exception {
        super(protocolId);

        // Remove last '/' to avoid //
        m_serviceUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;

        // Missing credentials default to empty strings, so a Basic header built from ":" is still
        // sent.
        String username = properties.getOrDefault("username", "");
        String password = properties.getOrDefault("password", "");

        // Built before the probe, because the probe request carries it.
        m_authHeader = getAuthenticationHeader(username, password);

        // Besides returning the version flag, the probe may move m_serviceUrl to a same-host
        // redirect target and sets m_odataVersion.
        m_isODataV4 = isODataVersion4();

        // Must come after the probe, since initializeClient reads both m_isODataV4 and
        // m_odataVersion.
        m_client = initializeClient();

    }

    /**
     * Sends a GET to the service root asking for JSON. A 200 is answered from the OData-Version
     * header. A 301, 302 or 303 to the same host is followed by updating m_serviceUrl and probing
     * again. Any other status throws ODataException carrying the code. For example, a 200 with
     * "OData-Version: 4.01" returns true, while a 200 without that header returns false and sends
     * the service down the V2 path.
     */
    private boolean isODataVersion4() throws Exception {
        URL url = new URL(m_serviceUrl);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod(HTTP_METHOD_GET);
        connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);
        // Redirects are checked and followed below, not by the connection.
        connection.setInstanceFollowRedirects(false);

        connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_JSON);
        connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE_APPLICATION_JSON);
        try {
            connection.connect();
        } catch (Exception e) {
            // Connection failures are rethrown with the service URL in the message, keeping the
            // original exception as the cause.
            throw new Exception(String.format("Unable to access OData URL %s ", m_serviceUrl), e);
        }
        int responseCode = connection.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            Map<String, List<String>> headers = connection.getHeaderFields();
            // The header map keeps the server's casing, and header names ignore case, so the name
            // is matched in any case. If it is absent, the service is treated as not version 4.
            List<String> versionList = headers.entrySet().stream().filter(h -> ODATA_VERSION.equalsIgnoreCase(h.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);

            if(null != versionList) {
                for (String version : versionList) {
                    // The value is checked only for a leading "4", so "4.0" and "4.01" both match.
                    // The first matching value wins and is stored for the client.
                    if (version.startsWith("4")) {
                        m_odataVersion = version;
                        return true;
                    }
                }
            }

            // A reachable service that reports no version 4 value is handled as V2.
            return false;

        } else if (isRedirect(responseCode)) {
            //Server has moved to a different URL
            URL location = new URL(url, connection.getHeaderField("Location"));
            // The redirect is refused when the host changes or when it would go from https to
            // http; see isSameHostRedirect.
            if (!isSameHostRedirect(url, location)) {
                throw new ODataException(String.format("Unable to follow redirect from OData URL %s to %s ",
                        m_serviceUrl, location), responseCode);
            }
            // Every later request uses the new address. The recursive call probes it again, so a
            // chain of redirects is followed one step per call.
            m_serviceUrl = location.toString();
            //now that we have the new URL, redo call
            return isODataVersion4();
        } else {
            // Covers every status other than 200 and the three redirect codes, including 307, 308
            // and all 4xx and 5xx codes.
            throw new ODataException(String.format("Unable to access OData URL %s with server response %s %s ",
                    m_serviceUrl, connection.getResponseCode(), connection.getResponseMessage()), responseCode);
        }
    }

    @Override
    public String getDriverVersionString() {
        // Reports "4" for a version 4 service and "None" for anything else.
        return m_isODataV4 ? "4" : "None";
    }

    /**
     * Result set that returns a single block holding one row per entity set name. The first two
     * columns, TABLE_CAT and TABLE_SCHEMA, are always null, and the third is TABLE_NAME.
     */
    private static class ODataEnumerateTablesResultSet extends ProtobufResultSet
    {
        DataStream.Block block;
        ProtobufMetadata.MetadataMessage metadataMessage;

        ODataEnumerateTablesResultSet(final List<String> entities) throws Exception
        {
            // Build the block for the remote system where we will be storing the result of our query.
            BlockBuilder builder = new BlockBuilder();

            // Each name becomes one row. The two nulls fill the catalog and schema cells in the
            // same order as the column metadata below, and next() ends the row.
            for(String entity: entities) {
                builder.addNull();
                builder.addNull();
                builder.addString(entity);
                builder.next();
            }

            this.block = builder.getBlock();

            // Create the metadata about our result set.
            ProtobufMetadata.MetadataMessage.Builder metadataBuilder = ProtobufMetadata.MetadataMessage.newBuilder();

            // Columns must be added in the same order as the cells in the loop above. All three
            // are nullable strings with a character length of 1024.
            metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
                    .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR)
                    .setRemoteAlias("TABLE_CAT")
                    .setRemoteName("TABLE_CAT")
                    .setNullable(true)
                    .setCharacterLength(1024)
                    .build());

            metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
                    .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR)
                    .setRemoteAlias("TABLE_SCHEMA")
                    .setRemoteName("TABLE_SCHEMA")
                    .setNullable(true)
                    .setCharacterLength(1024)
                    .build());

            metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
                    .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR)
                    .setRemoteAlias("TABLE_NAME")
                    .setRemoteName("TABLE_NAME")
                    .setNullable(true)
                    .setCharacterLength(1024)
                    .build());

            this.metadataMessage = metadataBuilder.build();
        }

        // The next block of data
        @Override
        public DataStream.Block nextBlockImpl() throws Exception
        {
            // Hands the block out once and then clears it, so a second call returns null and
            // hasMoreData turns false. This happens once even when the name list was empty.
            DataStream.Block next = this.block;
            this.block = null;
            return next;
        }

        // Returns true if there is more data, false otherwise.
        @Override
        public boolean hasMoreData()
        {
            return (this.block != null);
        }

        // Gets the metadata (schema) for the current result set.
        @Override
        public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception
        {
            return this.metadataMessage;
        }
    }

    /**
     * Every filter argument is ignored; all entity sets the service exposes are listed.
     */
    @Override
    public ProtobufResultSet enumerateTables(String catalog, String schema, String table,
                                             boolean bIncludeSystemTables, boolean enableEscapeUnderscoreInNames) throws Exception {

        if(m_isODataV4) {
            return new ODataEnumerateTablesResultSet(enumerateEntitySetsV4());
        } else {
            return new ODataEnumerateTablesResultSet(enumerateEntitySetsV2());
        }
    }

    /**
     * Downloads and parses the V2 `$metadata` document with Olingo's V2 EntityProvider and returns
     * the names of the entity sets that the parsed model reports.
     */
    private List<String> enumerateEntitySetsV2() throws Exception {
        HttpURLConnection connection = connectODataV2(m_serviceUrl + "/$metadata");

        Edm metadata;
        try (InputStream stream = connection.getInputStream()) {
            metadata = EntityProvider.readMetadata(stream, false);
        }
        List<EdmEntitySet> entitySets = metadata.getEntitySets();
        List<String> result = new ArrayList<>();
        for (EdmEntitySet es: entitySets) {
            result.add(es.getName());
        }
        return result;
    }

    /**
     * Resolves the entity set only in the default entity container and throws when it is absent.
     * Otherwise it flattens the set's entity type into one ColumnMetadata per leaf property, in
     * property order.
     */
    private List<ProtobufMetadata.ColumnMetadata> readMetadataForEntitySetV2(String entitySetName) throws Exception {
        HttpURLConnection connection = connectODataV2(m_serviceUrl + "/$metadata");

        Edm edmMetadata;
        try (InputStream stream = connection.getInputStream()) {
            edmMetadata = EntityProvider.readMetadata(stream, false);
        }

        EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();
        EdmEntitySet entitySet = container.getEntitySet(entitySetName);

        if (entitySet == null) {
            throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
        }

        ArrayList<ProtobufMetadata.ColumnMetadata> metadata = new ArrayList<>();
        LinkedList<String> nameTokens = new LinkedList<>();
        EdmEntityType entityType = entitySet.getEntityType();
        // nameTokens starts empty and serves as the property-path stack for the recursive walk.
        exploreMetadataV2(edmMetadata, entityType, nameTokens, metadata);
        return metadata;

    }

    /**
     * Depth-first walk over an entity or complex type. Simple properties add a column. Complex
     * properties recurse into their complex type with the path extended. For example, a complex
     * property Address holding City and Zip yields columns Address_City and Address_Zip. Anything
     * that is neither an entity type nor a complex type, including a null, adds nothing.
     */
    private void exploreMetadataV2(Edm edmMetadata, EdmNamed entityType, LinkedList<String> nameTokens, List<ProtobufMetadata.ColumnMetadata> metadata) throws Exception {

        if (entityType instanceof EdmEntityType || entityType instanceof EdmComplexType) {
            EdmStructuralType edmStructuredType = (EdmStructuralType) entityType;

            List<String> propertyNamesList = edmStructuredType.getPropertyNames();
            for (String propertyName : propertyNamesList) {
                // The name is pushed before the property is handled and popped afterwards, so
                // nameTokens always equals the path to the current property.
                nameTokens.add(propertyName);
                EdmElement edmElement = (EdmElement)edmStructuredType.getProperty(propertyName);
                if (isV2ComplexProperty(edmElement)) {
                    String namespace = edmElement.getType().getNamespace();
                    // The complex type is looked up by namespace and name. If the lookup returns
                    // null, the recursive call's instanceof check fails and that property
                    // contributes no columns.
                    EdmComplexType matchingEntityType = edmMetadata.getComplexType(namespace, edmElement.getType().getName());
                    exploreMetadataV2(edmMetadata, matchingEntityType, nameTokens, metadata);
                } else {
                    metadata.add(makeMetadataRecordV2(edmElement, nameTokens));
                }
                nameTokens.removeLast();
            }
        }
    }

    /**
     * Builds one column description for a V2 leaf property: its name from the path, its remote
     * type from the type's full name, and facets applied only when that type is known.
     */
    ProtobufMetadata.ColumnMetadata makeMetadataRecordV2(EdmElement edmElement, LinkedList<String> nameTokens) throws Exception {

        ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

        // For example, tokens [Address, City] give the column name "Address_City".
        String columnName = StringUtils.join(nameTokens, "_");
        builder.setRemoteName(columnName);

        // The literal "null" maps to RDT_NULL in getRemoteDataType, so an untyped property becomes
        // a typeless column.
        String typeFQN = "null";
        if (edmElement.getType() != null) {
            typeFQN = getFQNFromEDMTyped(edmElement);
        }

        // For example, "Edm.Int32" gives RDT_I4. Any name missing from the switch, such as
        // "Edm.Stream", gives RDT_NULL.
        RemoteDataType dataType = getRemoteDataType(typeFQN);
        builder.setRemoteType(dataType);

        // A property with no facet attributes has no facets; it is read as one with all unset.
        Optional<EdmFacets> facets = Optional.ofNullable(edmElement.getFacets()).or(() -> Optional.of(new Facets()));
        // RDT_NULL columns get no precision, scale, length or nullability.
        if (dataType != RemoteDataType.RDT_NULL) {
            Optional<Integer> precision = Optional.ofNullable(facets.get().getPrecision());
            precision.ifPresent(builder::setPrecision);

            Optional<Integer> scale = Optional.ofNullable(facets.get().getScale());
            // For example, an Edm.Decimal with Scale 2 keeps 2, while Scale 0 or no Scale both
            // become -1.
            if (scale.isPresent() && (scale.get() != 0)) {
                builder.setScale(scale.get());
            } else {
                // Get around the behavior MQE where 0 is equivalent to no scale.
                builder.setScale(-1);
            }

            Optional<Integer> maxLength = Optional.ofNullable(facets.get().getMaxLength());
            // MaxLength becomes the column's character length; without it the length stays unset.
            maxLength.ifPresent(builder::setCharacterLength);

            // An unset Nullable means nullable, as on the V4 path.
            Optional<Boolean> isNullable = Optional.ofNullable(facets.get().isNullable());
            builder.setNullable(isNullable.orElse(true));
        }

        if ((dataType == RemoteDataType.RDT_STR) || dataType == RemoteDataType.RDT_WSTR)
           builder.setVarChar(true);

        // More than one token means the property sits inside a complex type, as in "Address_City".
        // addNullsToFlattenedColumns relies on this flag.
        if (nameTokens.size() > 1) {
            builder.setComplexType(true);
        }

        return builder.build();
    }
    /**
     * True when the property's type kind is COMPLEX.
     */
    private boolean isV2ComplexProperty(EdmTyped edmTyped) throws Exception {
        return edmTyped.getType().getKind().equals(EdmTypeKind.COMPLEX);
    }
    /**
     * Opens a GET to an absolute URL asking for XML or Atom and checks the status before
     * returning. The caller reads and closes the response stream.
     */
    private HttpURLConnection connectODataV2(String absolutUri) throws Exception {
        URL url = new URL(absolutUri);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);
        connection.setRequestMethod(HTTP_METHOD_GET);
        connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_XML + ","+ "application/atom+xml,text/html,application/xhtml+xml");
        connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE_APPLICATION_XML + "," + "application/atom+xml");

        connection.connect();
        handleODataV2Response(connection, absolutUri);
        return connection;
    }

    /**
     * Only status codes from 400 to 599 throw, with the code attached. Every lower status is
     * accepted as it is.
     */
    private void handleODataV2Response(HttpURLConnection connection, String url) throws Exception {
        int responseCode = connection.getResponseCode();
        if(HttpURLConnection.HTTP_BAD_REQUEST <= responseCode && responseCode <= 599) {
            throw new ODataException(String.format("Unable to access OData URL %s with server response %s %s ", url, responseCode, connection.getResponseMessage()), responseCode);
        }
    }

    /**
     * Fetches the V4 service document through the Olingo client with a JSON Accept header and
     * returns its entity set names. Failures are logged with the URL and rethrown unchanged.
     */
    private List<String> enumerateEntitySetsV4() throws Exception {
        ODataServiceDocumentRequest req = m_client.getRetrieveRequestFactory().getServiceDocumentRequest(m_serviceUrl);

        req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_JSON);


        ClientServiceDocument serviceDocument;
        try {
            ODataRetrieveResponse<ClientServiceDocument> res = req.execute();
            handleODataV4Response(res, m_serviceUrl);
            serviceDocument = res.getBody();
        } catch (Exception e) {
            LOGGER.error(String.format("Error retrieving service document data for OData URL %s ", m_serviceUrl), e.getMessage());
            throw e;
        }
        Collection<String> entitySetNames = serviceDocument.getEntitySetNames();
        return new ArrayList<>(entitySetNames);
    }

    /**
     * Wraps the column list into a MetadataMessage, keeping the list order, which is the order
     * cells are written in each row.
     */
    private ProtobufMetadata.MetadataMessage metadataMessageFromColumns(List<ProtobufMetadata.ColumnMetadata> columnMetadata)
    {
        ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();
        columnMetadata.stream().forEach(builder::addColumnMetadata);
        return builder.build();
    }

    /**
     * The table argument is an entity set name; it is resolved on whichever branch the probe
     * selected.
     */
    public List<ProtobufMetadata.ColumnMetadata> readMetadataImpl(String table) throws Exception
    {
        if(m_isODataV4) {
            return readMetadataForEntitySet(m_client, m_serviceUrl, table);
        } else {
            return readMetadataForEntitySetV2(table);
        }
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table, boolean enableEscapeUnderscoreInNames) throws Exception {
        return  metadataMessageFromColumns(readMetadataImpl(table));

    }

    /**
     * Returns null for a non-V4 service. For V4, it builds the client for the detected version
     * string and makes it send the Basic header on its requests.
     */
    private ODataJavaClient initializeClient() throws Exception {
        if (!m_isODataV4) {
            return null; //For now, support version 4 only
        }
        ODataJavaClient client = new ODataJavaClient(m_odataVersion);

        client.addCustomHeader(HTTP_HEADER_AUTH, m_authHeader);

        return client;
    }

    /**
     * Joins the credentials as "user:password", encodes the UTF-8 bytes in Base64 and prefixes
     * "Basic ". For example, user "a" and password "b" encode the text "a:b".
     */
    private String getAuthenticationHeader(String username, String password) {
        return "Basic "+
                Base64.encodeBase64String(String.format("%s:%s",username, password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Requests the V4 metadata document as XML, finds the entity set in the first schema whose
     * container has it, and flattens its entity type into columns through exploreMetadata. Throws
     * when no schema holds the set.
     */
    private List<ProtobufMetadata.ColumnMetadata> readMetadataForEntitySet(ODataClient client, String serviceUrl, String entitySetName) throws Exception
    {
        EdmMetadataRequest req = client.getRetrieveRequestFactory().getMetadataRequest(serviceUrl);
        req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_XML);
        org.apache.olingo.commons.api.edm.Edm edmRoot;
        try {
            //Request response contains the entire OData Metadata document
            ODataRetrieveResponse<org.apache.olingo.commons.api.edm.Edm> response = req.execute();
            handleODataV4Response(response, serviceUrl);
            edmRoot = response.getBody();

        } catch (Exception e) {
            LOGGER.error(String.format("Error retrieving metadata for OData URL %s ", serviceUrl), e.getMessage());
            throw e;
        }

        List<EdmSchema> schemas = edmRoot.getSchemas();

        // A container lookup that throws, including a call on a schema with no container, yields
        // null. That schema is then filtered out instead of ending the search.
        Optional<org.apache.olingo.commons.api.edm.EdmEntitySet> edmEntitySet = schemas.stream()
                .map(EdmSchema::getEntityContainer)
                .map(edmEntityContainer -> {
                    try {
                        return edmEntityContainer.getEntitySet(entitySetName);
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst();

        if (!edmEntitySet.isPresent()) {
            throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, serviceUrl));
        }

        // Lets recurse and gather the metadata for all columns of this entity set.
        ArrayList<ProtobufMetadata.ColumnMetadata> metadata = new ArrayList<>();
        LinkedList<String> nameTokens = new LinkedList<>();
        org.apache.olingo.commons.api.edm.EdmEntityType edmEntityType = edmEntitySet.get().getEntityType();
        exploreMetadata(edmEntityType, edmRoot, nameTokens, metadata);
        return metadata;
    }

    /**
     * Kinds are compared by their names, so the check does not depend on the enum instance.
     */
    private boolean isComplexProperty(EdmProperty edmProperty) {
        return edmProperty.getType().getKind().toString().equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.COMPLEX.toString());
    }

    /**
     * V4 counterpart of exploreMetadataV2. It walks the type depth-first, keeping the property
     * path in nameTokens. A collection property gives one column even when its elements are
     * complex, and a complex property is expanded into one column per leaf.
     */
    private void exploreMetadata(org.apache.olingo.commons.api.edm.EdmNamed edmType, org.apache.olingo.commons.api.edm.Edm edmRoot, LinkedList<String> nameTokens, List<ProtobufMetadata.ColumnMetadata> metadata) {
        if (edmType instanceof org.apache.olingo.commons.api.edm.EdmEntityType || edmType instanceof org.apache.olingo.commons.api.edm.EdmComplexType) {
            EdmStructuredType edmStructuredType = (EdmStructuredType) edmType;

            // Get all the property names for this entity.
            List<String> propertyNamesList = edmStructuredType.getPropertyNames();

            // For each property name lets get the EDM property.
            for (String propertyName : propertyNamesList) {
                // Pushed here and popped at the end of the loop body, so each column's name
                // reflects only its own path.
                nameTokens.add(propertyName);
                EdmProperty edmProperty = edmStructuredType.getStructuralProperty(propertyName);

                // Collection properties are recorded as a single column.
                if (edmProperty.isCollection()) {
                    metadata.add(makeMetadataRecord(edmProperty, nameTokens));
                } else if (isComplexProperty(edmProperty)) {
                    // If this is a complex type then lets recurse.
                    EdmSchema edmSchema = edmRoot.getSchema(edmProperty.getType().getNamespace());
                    // The complex type is found by name among the complex types of its namespace's
                    // schema. When none matches, null is passed and the recursive call adds no
                    // columns.
                    org.apache.olingo.commons.api.edm.EdmComplexType matchingEntityType = edmSchema.getComplexTypes().stream()
                            .filter(edmComplexType -> edmComplexType.getName().equals(edmProperty.getType().getName()))
                            .findFirst().orElse(null);
                    exploreMetadata(matchingEntityType, edmRoot, nameTokens, metadata);
                } else {
                    //Basic properties
                    metadata.add(makeMetadataRecord(edmProperty, nameTokens));
                }
                nameTokens.removeLast();
            }
        }
    }


    /**
     * Only 301, 302 and 303 count as redirects here. 307 and 308 fall to the error branch of the
     * probe.
     */
    private boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
    }

    static boolean isSameHostRedirect(URL from, URL to) {
        if (!from.getHost().equalsIgnoreCase(to.getHost())) {
            return false;
        }
        return !("https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol()));
    }

    /**
     * V4 counterpart of makeMetadataRecordV2. Facets come straight from the property, and
     * nullability is set only when the property is nullable.
     */
    private ProtobufMetadata.ColumnMetadata makeMetadataRecord(EdmProperty edmProperty, LinkedList<String> nameTokens)
    {
        ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

        String columnName = StringUtils.join(nameTokens, "_");
        builder.setRemoteName(columnName);

        String typeFQN = "null";
        if (edmProperty.getType() != null) {
            // For example, a property of type Edm.String gives "Edm.String", which
            // getRemoteDataType maps to RDT_STR.
            typeFQN = edmProperty.getType().getFullQualifiedName().toString();
        }
        ProtobufMetadata.RemoteDataType dataType = getRemoteDataType(typeFQN);
        builder.setRemoteType(dataType);


        if (dataType != RemoteDataType.RDT_NULL)
        {
            Optional<Integer> precision = Optional.ofNullable(edmProperty.getPrecision());
            precision.ifPresent(builder::setPrecision);

            Optional<Integer> scale = Optional.ofNullable(edmProperty.getScale());
            // As on the V2 branch, a scale of 0 or no scale is sent as -1.
            if (scale.isPresent() && (scale.get() != 0)) {
                builder.setScale(scale.get());
            } else {
                // Get around the behavior MQE where 0 is equivalent to no scale.
                builder.setScale(-1);
            }
            Optional<Integer> maxLength = Optional.ofNullable(edmProperty.getMaxLength());
            maxLength.ifPresent(builder::setCharacterLength);
        }

        if ((dataType == RemoteDataType.RDT_STR) || dataType == RemoteDataType.RDT_WSTR)
           builder.setVarChar(true);

        // A non-nullable property leaves the field unset on the builder instead of setting false
        // explicitly.
        if (edmProperty.isNullable()) {
            builder.setNullable(true);
        }

        // Tell the protocol system that this column is part of a complex type.
        if (nameTokens.size() > 1)
            builder.setComplexType(true);

        return builder.build();
    }

    /**
     * Maps an OData type's full name, in any letter case, to a remote column type. Guid and Binary
     * map to strings, Byte and SByte both map to RDT_I1, and "edm", "null" and any unlisted name
     * map to RDT_NULL.
     */
    private static ProtobufMetadata.RemoteDataType getRemoteDataType(String odataType){
        switch (odataType.toLowerCase()) {
            case "edm":
            case "null":
                return ProtobufMetadata.RemoteDataType.RDT_NULL;
            case "edm.string":
            case "edm.guid":
            case "edm.binary":
                return ProtobufMetadata.RemoteDataType.RDT_STR;
            case "edm.byte":
            case "edm.sbyte":
                return ProtobufMetadata.RemoteDataType.RDT_I1;
            case "edm.int16":
                return ProtobufMetadata.RemoteDataType.RDT_I2;
            case "edm.int32":
                return ProtobufMetadata.RemoteDataType.RDT_I4;
            case "edm.int64":
                return ProtobufMetadata.RemoteDataType.RDT_I8;
            case "edm.boolean":
                return ProtobufMetadata.RemoteDataType.RDT_BOOL;
            case "edm.single":
                return ProtobufMetadata.RemoteDataType.RDT_R4;
            case "edm.double":
                return ProtobufMetadata.RemoteDataType.RDT_R8;
            case "edm.decimal":
                return ProtobufMetadata.RemoteDataType.RDT_DECIMAL;
            case "edm.date":
                return ProtobufMetadata.RemoteDataType.RDT_DBDATE;
            case "edm.datetime":
            case "edm.datetimeoffset":
                return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
            case "edm.time":
            case "edm.timeofday":
                return ProtobufMetadata.RemoteDataType.RDT_DBTIME;
        }
        return ProtobufMetadata.RemoteDataType.RDT_NULL;
    }

    /**
     * Coarse value categories used to choose which BlockBuilder method writes a cell and which
     * conversion bindDataValue applies.
     */
    public enum LocalDataType {
        NULL,
        STRING,
        INTEGER,
        BOOLEAN,
        REAL,
        DATE,
        TIME,
        DATETIME
    }

    /**
     * Collapses remote types into local categories: every integer width becomes INTEGER, and
     * single, double and decimal become REAL. Any other remote type becomes NULL, which
     * addDataToBlock treats as a column of no known type.
     */
    static LocalDataType getLocalDataType(RemoteDataType remoteDataType) {
        switch (remoteDataType)
        {
            case RDT_STR:
                return LocalDataType.STRING;
            case RDT_I1:
            case RDT_I2:
            case RDT_I4:
            case RDT_I8:
                return LocalDataType.INTEGER;
            case RDT_BOOL:
                return LocalDataType.BOOLEAN;
            case RDT_R4:
            case RDT_R8:
            case RDT_DECIMAL:
                return LocalDataType.REAL;
            case RDT_DBDATE:
                return LocalDataType.DATE;
            case RDT_DBTIMESTAMP:
                return LocalDataType.DATETIME;
            case RDT_DBTIME:
                return LocalDataType.TIME;
        }
        return LocalDataType.NULL;
    }

    /**
     * For every name, including unknown ones, this gives the same result as getRemoteDataType
     * followed by the other getLocalDataType. It is used on value type names received with V4
     * data.
     */
    static LocalDataType getLocalDataType(String odataType){
        switch (odataType.toLowerCase()) {
            case "edm":
            case "null":
                return LocalDataType.NULL;
            case "edm.string":
            case "edm.guid":
            case "edm.binary":
                return LocalDataType.STRING;
            case "edm.byte":
            case "edm.sbyte":
            case "edm.int16":
            case "edm.int32":
            case "edm.int64":
                return LocalDataType.INTEGER;
            case "edm.boolean":
                return LocalDataType.BOOLEAN;
            case "edm.single":
            case "edm.double":
            case "edm.decimal":
                return LocalDataType.REAL;
            case "edm.date":
                return LocalDataType.DATE;
            case "edm.datetime":
            case "edm.datetimeoffset":
                return LocalDataType.DATETIME;
            case "edm.time":
            case "edm.timeofday":
                return LocalDataType.TIME;
        }
        return LocalDataType.NULL;
    }

    /**
     * Column metadata for a query URL comes from the entity set named by the URL's last path
     * segment.
     */
    private ProtobufMetadata.MetadataMessage readQueryMetadata(String url) throws Exception {
        String tableName = getTableNameFromURL(url);
        return metadataMessageFromColumns(readMetadataImpl(tableName));
    }

    /**
     * For example, ".../svc/People?$filter=Address/City eq 'X'" gives "People".
     */
    String getTableNameFromURL(String url) {
        // The query goes first, since a property path in $filter, $select or $orderby holds a "/".
        String path = StringUtils.substringBefore(url, "?");
        return StringUtils.substringAfterLast(path, "/");
    }

    /**
     * One fetched page. V4 pages fill iterator. V2 pages fill iteratorv2, nextLinkV2 and
     * edmEntitySet. metadata is the default empty message on every page except the first.
     */
    static class ODataResults{
        final Optional<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> iterator;
        final ProtobufMetadata.MetadataMessage metadata;
        final Optional<Iterator<ODataEntry>> iteratorv2;
        final Optional<String> nextLinkV2;
        final Optional<EdmEntitySet> edmEntitySet;

        public ODataResults(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator, ProtobufMetadata.MetadataMessage metadata) {
            this.iterator = Optional.ofNullable(iterator);
            this.metadata = metadata;
            this.nextLinkV2 = Optional.empty();
            this.iteratorv2 = Optional.empty();
            this.edmEntitySet = Optional.empty();
        }

        /**
         * edmEntitySet is wrapped with Optional.of, so a null argument throws NullPointerException
         * here.
         */
        public ODataResults(Iterator<ODataEntry> iteratorv2, ProtobufMetadata.MetadataMessage metadata, String nextLinkV2, EdmEntitySet edmEntitySet) {
            this.iteratorv2 = Optional.ofNullable(iteratorv2);
            this.metadata = metadata;
            this.nextLinkV2 = Optional.ofNullable(nextLinkV2);
            this.iterator = Optional.empty();
            this.edmEntitySet = Optional.of(edmEntitySet);
        }
    }

    /**
     * Fetches one V4 page through the Olingo entity set iterator, asking for JSON. Any status
     * other than 200 throws. Column metadata is read from `$metadata` only when firstFetch is
     * true.
     */
    ODataResults fetch(URI uri, boolean firstFetch) throws Exception{
        ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> req = m_client.getRetrieveRequestFactory().getEntitySetIteratorRequest(uri);
        req.setAccept(MIME_TYPE_APPLICATION_JSON);
        ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator;
        try {
            ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> response = req.execute();
            handleODataV4Response(response, uri.toString());
            iterator = response.getBody(); //ClientEntitySetIterator
        } catch (Exception e) {
            LOGGER.error(String.format("Error retrieving data for OData URL %s ", uri), e.getMessage());
            throw e;
        }
        // Later pages carry the default empty message, so callers must keep the columns from the
        // first page.
        ProtobufMetadata.MetadataMessage metadata= ProtobufMetadata.MetadataMessage.getDefaultInstance();
        if (firstFetch) {
            metadata = readQueryMetadata(uri.toString());
        }

        return new ODataResults(iterator, metadata);
    }

    /**
     * Fetches one V2 feed page. The entity set is resolved from the metadata document, and the
     * Atom feed is parsed against it, with DateTimeOffset properties mapped to Timestamp. The next
     * link, if any, is returned for paging.
     */
    ODataResults fetchV2(URI uri, boolean firstFetch) throws Exception{

        // $metadata is downloaded again on every V2 fetch, because the feed parser needs the
        // EdmEntitySet. The set is resolved from the last segment of the URL path.
        HttpURLConnection connection = connectODataV2(m_serviceUrl + "/$metadata");
        Edm edmMetadata;
        try (InputStream stream = connection.getInputStream()) {
            edmMetadata = EntityProvider.readMetadata(stream, false);
        }

        HttpURLConnection feedConnection = connectODataV2(uri.toString());
        EdmEntitySet edmEntitySet;
        ODataFeed feed;
        try (InputStream content = feedConnection.getInputStream()) {
            // Resolved in the default container by the last path segment of the page URL, as
            // getTableNameFromURL computes it.
            edmEntitySet =   edmMetadata.getDefaultEntityContainer().getEntitySet(getTableNameFromURL(uri.toString()));

            EntityProviderReadProperties entityProviderReadProperties = EntityProviderReadProperties.init()
                    .addTypeMappings(dateTimeOffsetMappingsV2(edmEntitySet.getEntityType())).build();
            // The feed is parsed as XML against the entity set so that property values arrive
            // typed by the metadata.
            feed = EntityProvider.readFeed(MIME_TYPE_APPLICATION_XML, edmEntitySet, content, entityProviderReadProperties);
        }

        ProtobufMetadata.MetadataMessage metadata= ProtobufMetadata.MetadataMessage.getDefaultInstance();
        if (firstFetch) {
            metadata = readQueryMetadata(uri.toString());
        }
        // A feed without a next link gives an empty nextLinkV2, which marks the last page.
        return new ODataResults(feed.getEntries().iterator(), metadata, feed.getFeedMetadata().getNextLink(), edmEntitySet);
    }

    /**
     * Has the feed parser give each Edm.DateTimeOffset property, in complex properties too, as a
     * Timestamp of its instant. As a Calendar, one sent with "Z" is in GMT like an Edm.DateTime.
     */
    private Map<String, Object> dateTimeOffsetMappingsV2(EdmStructuralType structuralType) throws Exception {
        Map<String, Object> mappings = new HashMap<>();
        for (String propertyName : structuralType.getPropertyNames()) {
            EdmTyped property = structuralType.getProperty(propertyName);
            if (isV2ComplexProperty(property)) {
                mappings.put(propertyName, dateTimeOffsetMappingsV2((EdmStructuralType) property.getType()));
            } else if ("Edm.DateTimeOffset".equals(getFQNFromEDMTyped(property))) {
                mappings.put(propertyName, Timestamp.class);
            }
        }
        return mappings;
    }

    @Override
    public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
        if(m_isODataV4) {
            return new ODataResultSet(this, query);
        } else {
            return new ODataResultSetV2(this, query);
        }
    }

    ProtobufResultSet runQuery(String query) throws Exception {
        return runQuery(query, new ArrayList<>());
    }

    /**
     * A null response throws a plain Exception. Any status other than exactly 200, 204 included,
     * throws ODataException with that status.
     */
    private void handleODataV4Response(ODataRetrieveResponse response, String url) throws Exception {
        if(response == null) {
            throw new Exception(String.format("Null response received for URL: %s. ", url));
        } else if(response.getStatusCode() != HttpURLConnection.HTTP_OK){
            throw new ODataException(String.format("Error retrieving data for URL: %s. %s", url, response.getStatusMessage()), response.getStatusCode());
        }
    }

    /**
     * Writes one V4 property into the current row. A complex value recurses into its inner
     * properties with the path extended by "Name_". Every other property consumes exactly one
     * column from the shared iterator, so cells stay aligned with the columns that readMetadata
     * produced. For example, with columns [Id, Address_City, Address_Zip], an empty Address
     * complex value writes nulls for both Address columns and leaves the iterator at the next
     * column.
     */
    void addDataToBlock(BlockBuilder blockBuilder, ClientProperty property, String path, ListIterator<ProtobufMetadata.ColumnMetadata> columns) throws Exception {
        // Every cell but those of a complex value takes the next column, whose type binds a value.
        LocalDataType columnType = property.hasComplexValue() ? null : getLocalDataType(columns.next().getRemoteType());
        if(property.hasEnumValue()) {
            if(property.getEnumValue() != null) {
                ClientValue value = property.getEnumValue();
                // Enum values are always written as their string form, whatever the column's type.
                addValueToRow(blockBuilder, value, LocalDataType.STRING);
            } else {
                addUnknownValueToRow(blockBuilder);
            }
        } else if(property.hasComplexValue()){
            ClientComplexValue cv = property.getComplexValue();
            Iterator<ClientProperty> innerIterator = cv.iterator();
            // An empty complex value writes a null in each column it was flattened into.
            if (!innerIterator.hasNext()) {
                addNullsToFlattenedColumns(blockBuilder, path + property.getName() + "_", columns);
            }
            while (innerIterator.hasNext()) {
                ClientProperty innerProperty = innerIterator.next();
                addDataToBlock(blockBuilder, innerProperty, path + property.getName() + "_", columns);
            }
        } else if(property.hasCollectionValue()){
            addUnknownValueToRow(blockBuilder);
        } else { //valid primary type
            ClientValue value = property.getValue();

            if(property.hasNullValue()) {
                addUnknownValueToRow(blockBuilder);
                // A null complex value took its first column above; the others get nulls too.
                addNullsToFlattenedColumns(blockBuilder, path + property.getName() + "_", columns);
            } else {
                // The value's own type name gives its local type, which is bound to the column's
                // type. A column of no known type, such as an enum, keeps the value's type.
                LocalDataType valueType = getLocalDataType(value.getTypeName());
                // For example, an INTEGER column built from Edm.Decimal metadata that receives a
                // value typed Edm.Double is bound as REAL to INTEGER and truncated by
                // bindDataValue.
                bindDataValue(blockBuilder, value, valueType, columnType == LocalDataType.NULL ? valueType : columnType);
            }
        }
    }

    /**
     * Writes one V2 value. A null value gives a null cell, and any failure while converting also
     * gives a null cell instead of aborting the row.
     */
    void addDataToBlockV2(BlockBuilder blockBuilder, Object value, RemoteDataType remoteDataType) throws Exception {

        if(value == null){
            blockBuilder.addNull();
        } else {
            try {
                addValueToRowV2(blockBuilder, value, getLocalDataType(remoteDataType));
            } catch (Exception ex) {
                addUnknownValueToRow(blockBuilder);
            }
        }
    }
    /**
     * Converts a value returned by the V2 feed parser according to the column's local type.
     * Numbers are parsed from their text, so a Byte 7 becomes 7L and a BigDecimal 12.50 becomes
     * 12.5. A type with no case here writes nothing.
     */
    void addValueToRowV2(BlockBuilder blockBuilder, Object value, LocalDataType valueType) throws Exception {

        switch (valueType) {
            case INTEGER:
                blockBuilder.addLong(Long.valueOf(value.toString()));
                break;
            case REAL:
                blockBuilder.addDouble(Double.valueOf(value.toString()));
                break;
            case TIME:
                // TIME and DATETIME values must be Calendar instances, but for the Timestamp below.
                // Any other class throws ClassCastException, which addDataToBlockV2 turns into null.
                Calendar calendar = (Calendar)value;
                // The calendar's absolute milliseconds become the Time value.
                blockBuilder.addTime(new Time(calendar.getTimeInMillis()));
                break;
            case DATETIME:
                // An Edm.DateTimeOffset comes as a Timestamp of its instant (see
                // dateTimeOffsetMappingsV2) and is written as that instant.
                if (value instanceof Timestamp) {
                    blockBuilder.addTimestamp((Timestamp) value);
                    break;
                }
                Calendar dateTimeCalendar = (Calendar)value;
                // An Edm.DateTime's wall clock in its own calendar's zone (GMT), as the service sent it.
                blockBuilder.addTimestamp(Timestamp.valueOf(LocalDateTime.ofInstant(dateTimeCalendar.toInstant(), dateTimeCalendar.getTimeZone().toZoneId())));
                break;
            case BOOLEAN:
                // The feed gives Boolean objects for Edm.Boolean. Any other class throws, and
                // addDataToBlockV2 turns that into null.
                blockBuilder.addBoolean((Boolean) value);
                break;
            case STRING:
                // An Edm.Guid comes as a UUID and is written as its text. An Edm.Binary comes as
                // bytes and is written as their Base64 text, as V4 writes it.
                blockBuilder.addString(value instanceof byte[] ? Base64.encodeBase64String((byte[]) value)
                        : value instanceof UUID ? value.toString() : (String) value);
                break;
            case NULL:
                blockBuilder.addNull();
                break;
            default:
                break;
        }

    }

    /**
     * Writes one null cell. It is used wherever a value cannot be bound, so the row still advances
     * by one column.
     */
    private void addUnknownValueToRow(BlockBuilder blockBuilder) throws Exception {
        blockBuilder.addNull();
    }

    /**
     * Writes a null in each next column readMetadata flattened a complex property into: those marked
     * complex whose name starts with the property's path, joined by "_", and a "_".
     */
    private void addNullsToFlattenedColumns(BlockBuilder blockBuilder, String prefix, ListIterator<ProtobufMetadata.ColumnMetadata> columns) throws Exception {
        while (columns.hasNext()) {
            ProtobufMetadata.ColumnMetadata column = columns.next();
            if (!column.getComplexType() || !column.getRemoteName().startsWith(prefix)) {
                columns.previous();
                return;
            }
            addUnknownValueToRow(blockBuilder);
        }
    }

    /**
     * Writes a V4 value as the given local type, using Olingo's toCastValue conversions. Enum
     * values in a STRING column are written as the enum's value text, and other values as their
     * string form. A type with no case here writes nothing.
     */
    void addValueToRow(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType) throws Exception {
        switch (valueType) {
            case INTEGER:
                blockBuilder.addLong(value.asPrimitive().toCastValue(Long.class).longValue());
                break;
            case REAL:
                blockBuilder.addDouble(value.asPrimitive().toCastValue(Double.class).doubleValue());
                break;
            case TIME:
                blockBuilder.addTime(value.asPrimitive().toCastValue(Time.class));
                break;
            case DATETIME:
                blockBuilder.addTimestamp(value.asPrimitive().toCastValue(Timestamp.class));
                break;
            case BOOLEAN:
                blockBuilder.addBoolean(value.asPrimitive().toCastValue(Boolean.class).booleanValue());
                break;
            case STRING:
                if(value.isEnum()) {
                    blockBuilder.addString(value.asEnum().getValue());
                } else {
                    blockBuilder.addString(value.toString());
                }
                break;
            case NULL:
                blockBuilder.addNull();
                break;
            case DATE:
                blockBuilder.addDate(value.asPrimitive().toCastValue(Date.class));
                break;
            default:
                break;
        }
    }

    /**
     * Joins the type's namespace and name with a dot, for example "Edm" and "Int32" give
     * "Edm.Int32".
     */
    String getFQNFromEDMTyped(EdmTyped edmTyped) throws Exception{
        return edmTyped.getType().getNamespace()+'.'+edmTyped.getType().getName();
    }

    /**
     * The outer switch picks the column type and the inner switch the value's own type. Listed
     * mismatches are converted directly. Matching types, and pairs with no case, go to
     * addValueToRow with the column type. In every column type except STRING, an empty string
     * gives null.
     */
    void bindDataValue(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType, LocalDataType columnType) throws Exception {

        // integer can be return as Edm.Decimal or Edm.Double in Olingo
        // this behavior means that • columnType is INTEGER and valueType is REAL
        // and therefore we need to cast Double to Long before calling blockBuilder
        // Ex: columnType is INTEGER grabbed from Metadata value Edm.Decimal
        // and real value returned in the stream is Edm.Double
        // we make the assumption ODATA API will not change Metadata and stream

        switch (columnType) {
            case INTEGER:
                switch (valueType) {
                    case REAL:
                        double num = value.asPrimitive().toCastValue(Double.class).doubleValue();
                        // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
                        blockBuilder.addLong((long)num);
                    break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            // For example, "42" gives 42. A non-integer text such as "4.2" throws
                            // NumberFormatException, which propagates to the caller.
                            blockBuilder.addLong(Long.parseLong(value.toString()));
                        }
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            case REAL:
                switch (valueType) {
                    case INTEGER:
                        // For example, an integer 7 gives 7.0.
                        blockBuilder.addDouble(Double.parseDouble(value.toString()));
                    break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            blockBuilder.addDouble(Double.parseDouble(value.toString()));
                        }
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            case TIME:
                switch (valueType) {
                    case INTEGER:
                        // The integer is taken as seconds since the epoch and scaled to
                        // milliseconds, so 3600 gives a Time of 3 600 000 ms.
                        Long epochSecond = value.asPrimitive().toCastValue(Long.class);
                        blockBuilder.addTime(new Time(epochSecond*1000));
                    break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            bindStringToTime(blockBuilder, value.toString());
                        }
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            case DATETIME:
                switch (valueType) {
                    case INTEGER:
                        // The integer is likewise read as epoch seconds, so 0 gives the epoch
                        // instant itself.
                        Instant instant = Instant.ofEpochSecond(value.asPrimitive().toCastValue(Long.class));
                        blockBuilder.addTimestamp(Timestamp.from (instant));
                    break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            bindStringToDateTime(blockBuilder, value.toString());
                        }
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            case BOOLEAN:
                switch (valueType) {
                    case INTEGER:
                        // Any nonzero number is true, so 2 gives true and 0 gives false.
                        blockBuilder.addBoolean(value.asPrimitive().toCastValue(Integer.class) != 0);
                    break;
                    case REAL:
                        blockBuilder.addBoolean(value.asPrimitive().toCastValue(Double.class).doubleValue() != 0);
                    break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            // Only "true", in any letter case, gives true. Any other text,
                            // including "1", gives false.
                            blockBuilder.addBoolean(Boolean.parseBoolean(value.toString()));
                        }
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            case STRING:
                switch (valueType) {
                    case INTEGER:
                        // Numbers in a string column are written as their text.
                        blockBuilder.addString(value.toString());
                    break;
                    case REAL:
                        blockBuilder.addString(value.toString());
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            case DATE:
                switch (valueType) {
                    case INTEGER:
                        // Seconds since the epoch are scaled to milliseconds, the same as for TIME
                        // columns.
                        Long epochSecond = value.asPrimitive().toCastValue(Long.class);
                        blockBuilder.addDate(new Date(epochSecond*1000));
                    break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            bindStringToDate(blockBuilder, value.toString());
                        }
                    break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                }
            break;
            // Reached when the column type is NULL and the value type is NULL too, because
            // addDataToBlock substitutes the value's type for a NULL column otherwise.
            // addValueToRow then writes a null cell.
            default:
                addValueToRow(blockBuilder, value, columnType);
        }
    }


    /**
     * Parses the text with Olingo's Edm.DateTimeOffset rules into a Timestamp. Text that does not
     * parse throws and propagates.
     */
    private void bindStringToDateTime(BlockBuilder blockBuilder, String value) throws Exception {
        // Edm.DateTimeOffset: yyyy-MM-ddTHH:mm:ss[.s+](Z|(+|-)hh:mm)
        EdmDateTimeOffset type = new EdmDateTimeOffset();
        Timestamp ts = type.valueOfString(value, null, null,
                Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null, Timestamp.class);
        blockBuilder.addTimestamp(ts);
    }

    /**
     * Parses the text with Olingo's Edm.Date rules into a Date. Text that does not parse throws
     * and propagates.
     */
    private void bindStringToDate(BlockBuilder blockBuilder, String value) throws Exception {
        // Edm.Date: yyyy-MM-dd
        EdmDate type = new EdmDate();
        Date date = type.valueOfString(value, null, null,
                Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null, Date.class);
        blockBuilder.addDate(date);
    }
    private void bindStringToTime(BlockBuilder blockBuilder, String value) throws Exception {
        // Fractional seconds are dropped before parsing, so "10:15:30.123" is parsed as
        // "10:15:30". Text without a "." is left unchanged.
        String val = StringUtils.substringBefore(value, ".");
        // Edm.TimeOfDay: hh:mm:ss
        EdmTimeOfDay type = new EdmTimeOfDay();
        Time time = type.valueOfString(val, null, null,
                Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null, Time.class);
        blockBuilder.addTime(time);
    }

}
