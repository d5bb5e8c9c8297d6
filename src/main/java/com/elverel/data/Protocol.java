/*
 * Abstract base for host-facing protocols, holding the protocol id fixed at construction. A
 * subclass must supply the driver version, the table listing, table metadata and queries. Each
 * other data call throws UnsupportedOperationException, with a message naming the concrete class's
 * simple name and the method. Client info, capabilities, cancel and close do nothing, and the two
 * capability checks return false.
 */
package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import java.util.List;
import java.util.Map;

/**
 * Base of the protocols a host connects through. Each protocol keeps the id the host gave it.
 * Abilities a protocol lacks keep the defaults here: the capability checks answer false, the
 * settings and cancel do nothing, and the data calls throw UnsupportedOperationException.
 */
public abstract class Protocol {

    private final long protocolId;

    protected Protocol(long protocolId) {
        this.protocolId = protocolId;
    }

    public long getProtocolId() {
        return protocolId;
    }

    /**
     * These abstract methods are the minimum every protocol must provide.
     */
    public abstract String getDriverVersionString() throws Exception;

    public abstract ProtobufResultSet enumerateTables(String catalog, String schema, String table,
            boolean bIncludeSystemTables, boolean enableEscapeUnderscoreInNames) throws Exception;

    public abstract ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema,
            String table, boolean enableEscapeUnderscoreInNames) throws Exception;

    public abstract ProtobufResultSet runQuery(String sql, List<Object> parameters) throws Exception;

    public ProtobufResultSet enumerateCatalogs() throws Exception {
        throw unsupported("enumerateCatalogs");
    }

    public ProtobufResultSet enumerateSchemas(String catalog, String schema,
            boolean enableEscapeUnderscoreInNames) throws Exception {
        throw unsupported("enumerateSchemas");
    }

    /**
     * This overload describes a query text rather than a table; only this form of readMetadata has
     * a default.
     */
    public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery)
            throws Exception {
        throw unsupported("readMetadata");
    }

    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table)
            throws Exception {
        throw unsupported("readForeignKeys");
    }

    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table)
            throws Exception {
        throw unsupported("readPrimaryKeys");
    }

    public String getServerVersionString() throws Exception {
        throw unsupported("getServerVersionString");
    }

    public String getDriverName() throws Exception {
        throw unsupported("getDriverName");
    }

    public String getDialectProperties() throws Exception {
        throw unsupported("getDialectProperties");
    }

    public DataInserter makeDataInserter(String sql) throws Exception {
        throw unsupported("makeDataInserter");
    }

    /**
     * Unlike the capability checks, isConnected throws by default instead of answering false.
     */
    public boolean isConnected(int timeoutInSeconds) throws Exception {
        throw unsupported("isConnected");
    }

    public void setClientInfo(Map<String, String> clientInfo) throws Exception {
    }

    public void setCapability(String cap, String value) {
    }

    /**
     * The default cancelQuery does nothing, so answering false here matches it.
     */
    public boolean canCancelQueries() {
        return false;
    }

    public boolean mustSetClientInfo() {
        return false;
    }

    public void cancelQuery() throws Exception {
    }

    public void close() throws Exception {
    }

    /**
     * getClass gives the runtime subclass, so the message names it rather than Protocol. The
     * exception is returned, not thrown, so callers write throw and the compiler sees that the
     * method ends.
     */
    private UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException(
                getClass().getSimpleName() + " does not support " + method);
    }
}
