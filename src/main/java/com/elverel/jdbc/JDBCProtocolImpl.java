/*
 * Opens one JDBC connection for the base Protocol, runs queries and catalog lookups on it, and
 * returns the results as protobuf-encoded result sets or metadata messages. The constructor merges
 * the connection properties and chooses a plain or Kerberos-based login. It then connects through
 * the drivers registered with DriverManager, or reflectively through the Oracle data source, and
 * every later call shares that connection. Capabilities stored with setCapability switch query
 * cancellation, client info, padding trimming and decimal binding for each result set built
 * afterwards. The most recently created or prepared statement is kept so cancelQuery can stop it,
 * and close releases both the connection and the temporary SSL store.
 */
package com.elverel.jdbc;

import com.elverel.auth.KerberosContext;
import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.AppConfig;
import com.elverel.util.DataConnectionAttributes;
import com.elverel.util.DataConnectionAuthenticationConst;
import com.elverel.util.LogHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCProtocolImpl extends Protocol {
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(JDBCProtocolImpl.class);
	
	/**
	 * Id passed to Protocol by the three-argument constructor when the caller supplies none.
	 */
	private static final long DEFAULT_PROTOCOL_ID = -1;
	
	/**
	 * Capability keys. hasCapability treats one as on only when setCapability stored a value that
	 * Boolean.valueOf reads as true, so a missing key or a value such as "yes" leaves the feature
	 * off.
	 */
	private static final String CAP_JDBC_QUERY_CANCEL = "CAP_JDBC_QUERY_CANCEL";
	
	private static final String CAP_JDBC_SET_CLIENT_INFO = "CAP_JDBC_SET_CLIENT_INFO";
	
	private static final String CAP_JDBC_TRIM_CHAR_PADDING = "CAP_JDBC_TRIM_CHAR_PADDING";
	
	private static final String CAP_JDBC_TRIM_STRING_PADDING = "CAP_JDBC_TRIM_STRING_PADDING";
	
	private static final String CAP_JDBC_BIND_BIGDECIMAL_STRING = "CAP_JDBC_BIND_BIGDECIMAL_STRING";
	
	// The SQLState when no suitable JDBC driver is found.
	private static final String SQLSTATE_NO_DRIVER = "IM003";
	
	/**
	 * Key in the incoming properties that names a properties file whose entries are merged in.
	 * setCustomProperties(Properties) removes it, so the driver never receives this key.
	 */
	static final String keyPropertiesFile = "custom-properties-file";
	
	/**
	 * Key in attr whose value is properties-format text, for example "ssl=true\nfetchSize=500".
	 * That text is parsed and merged over the incoming properties.
	 */
	static final String keyJDBCProperties = "jdbcproperties";
	
	/**
	 * URL used both for the DriverManager lookups and as the URL set on the reflective Oracle data
	 * source.
	 */
	private String connectString;
	
	/**
	 * Set once by the constructor and set to null by close. Every query and metadata method
	 * dereferences it, so calls made after close fail.
	 */
	private Connection conn;
	
	/**
	 * The caller's attribute map, held by reference. In server-mode integrated auth, a missing
	 * auth mode is written back into this map.
	 */
	private Map<String, String> attr;
	
	/**
	 * Maps each capability name to its raw string value; it is filled only through setCapability.
	 */
	private Map<String, String> capabilities;
	
	/**
	 * Built from the merged properties and attributes and owned by this instance. It is closed
	 * when the constructor fails and again in close.
	 */
	private SSLTempStore sslTempStore;
	
	// Keep track of recent statement in case the query has to be canceled.
	private Statement activeStatement;
	
	static {
		// Runs once when the class loads, before any constructor, so drivers provided through
		// ServiceLoader are already registered with DriverManager when loadDriver probes the URL.
		loadInitialDrivers();
	}
	
	public JDBCProtocolImpl(String connectString,
			HashMap<String, String> properties, HashMap<String, String> attr,
			long protocolId) throws Exception {
		// The protocol id reaches Protocol before any driver or login work starts.
		super(protocolId);
		
		// Fails early with SQLState IM003, before any property merging or login, when no
		// registered driver accepts the URL.
		loadDriver(connectString);
		
		// Must run before connecting, because Kerberos logins made while connecting read the JAAS
		// config path set here.
		loadJAASConfiguration();
		
		this.connectString = connectString;
		this.attr = attr;
		this.capabilities = new HashMap<String, String>();
		this.sslTempStore = null;
		
		try {
			// The merge order sets precedence: caller properties first, then the attr text, then
			// the file. Each putAll overwrites keys set by the earlier steps.
			Properties p = new Properties();
			p.putAll(properties);
			if (attr.containsKey(keyJDBCProperties)
					&& !attr.get(keyJDBCProperties).isEmpty()) {
				setCustomProperties(attr, p);
			}
			// The presence test uses the original map, but setCustomProperties reads the path from
			// p as merged so far.
			if (properties.containsKey(keyPropertiesFile)) {
				setCustomProperties(p);
			}
			
			// Sets a JVM-wide system property, so it affects every Oracle connection in the
			// process, not only this one.
			setTNSAdmin();
			
			LOGGER.info("Connecting to {}",
					LogHelpers.getSanitizedConnectString(connectString));
			
			// Only the sanitized copy is logged; p keeps its real values for the driver.
			Properties sanitizedProperties = LogHelpers
					.getSanitizedProperties(p);
			if (sanitizedProperties.size() > 0)
				LOGGER.info("Connection properties {}", sanitizedProperties);
			
			// Created after merging, so it also sees properties supplied through the attr text or
			// the file.
			sslTempStore = new SSLTempStore(p, attr);
			
			// Boolean.valueOf yields false when the system property is unset, so non-server
			// behaviour is the default.
			Boolean isTableauServer = Boolean.valueOf(System
					.getProperty(DataConnectionAttributes.SYS_PROPERTY_IS_TABLEAU_SERVER));
			// Integrated auth is chosen only when the authentication attribute matches exactly and
			// case-sensitively. Any other value, or no value, connects with the merged properties
			// alone.
			if (attr.containsKey(DataConnectionAttributes.ATTR_AUTHENTICATION)
					&& attr.get(DataConnectionAttributes.ATTR_AUTHENTICATION).equals(
							DataConnectionAuthenticationConst.VALUE_AUTH_INTEGRATED)) {
				createConnectionWithIntegratedAuth(isTableauServer, p, attr);
			} else
				conn = getConnection(connectString, p);
		} catch (Exception e) {
			// Runs for any failure after the store exists, including failed logins, and then
			// rethrows the original exception. An error while closing the store is only logged, so
			// it cannot hide the original.
			try {
				if (sslTempStore != null)
					sslTempStore.close();
				sslTempStore = null;
			} catch (Exception ee) {
				LOGGER.error("Exception while deleting keyStore file.", ee);
			}
			throw e;
		}
	}
	
	private Connection createOracleNativeKerberosConnection(Properties p)
			throws Exception {
		// createCredential with only a usage flag takes the default principal's credentials from
		// the current login, so nothing in p names the user.
		GSSManager manager = GSSManager.getInstance();
		GSSCredential credential = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
		return createOracleKerberosConnection(p, credential);
	}
	
	/**
	 * Builds the connection through the driver's data source and connection builder by reflection,
	 * so this class compiles without the Oracle driver present. If that driver is absent,
	 * Class.forName throws ClassNotFoundException. The URL and properties go on the data source
	 * before the builder is created; the credential is then attached, and build opens the
	 * connection.
	 */
	private Connection createOracleKerberosConnection(Properties p,
			GSSCredential credential) throws Exception {
		
		// Create an Oracle DataSource
		Class oracleClass = Class.forName("oracle.jdbc.pool.OracleDataSource");
		Constructor constructor = oracleClass.getConstructor();
		Object obj = constructor.newInstance();
		
		// Set the URL on the DataSource
		Method setURLMethod = oracleClass.getDeclaredMethod("setURL",
				new Class[] { String.class });
		setURLMethod.invoke(obj, connectString);
		
		// Set connection properties on the DataSource
		Method setConnectionPropertiesMethod = oracleClass
				.getDeclaredMethod("setConnectionProperties",
						new Class[] { Properties.class });
		setConnectionPropertiesMethod.invoke(obj, p);
		
		// Create an OracleConnectionBuilder
		Method createConnectionBuilderMethod = oracleClass
				.getDeclaredMethod("createConnectionBuilder");
		Object oracleConnectionBuilderObj = createConnectionBuilderMethod
				.invoke(obj);
		
		// Pass the credential to the OracleConnectionBuilder
		Class oracleConnectionBuilderClass = Class
				.forName("oracle.jdbc.pool.OracleConnectionBuilderImpl");
		// getDeclaredMethod finds only methods declared on the named implementation class itself,
		// and invoke then requires the builder object to be an instance of that class.
		Method gssCredentialMethod = oracleConnectionBuilderClass
				.getDeclaredMethod("gssCredential",
						new Class[] { GSSCredential.class });
		gssCredentialMethod.invoke(oracleConnectionBuilderObj, credential);
		
		// Build the connection
		Method buildMethod = oracleConnectionBuilderClass
				.getDeclaredMethod("build");
		return (Connection) buildMethod
				.invoke(oracleConnectionBuilderObj);
	}
	
	/**
	 * TNS_ADMIN takes precedence. Otherwise ORACLE_HOME plus network/admin is used, so
	 * ORACLE_HOME=/opt/ora gives /opt/ora/network/admin. With neither variable set, the property
	 * is left untouched.
	 */
	private void setTNSAdmin() {
		String tns_admin = System.getenv("TNS_ADMIN");
		if (tns_admin == null) {
			String oracle_home = System.getenv("ORACLE_HOME");
			if (oracle_home != null) {
				Path tns_adminPath = Paths.get(System.getenv("ORACLE_HOME"),
						"network", "admin");
				tns_admin = tns_adminPath.toString();
			}
		}
		if (tns_admin != null) {
			LOGGER.info("setTNSAdmin to {}", tns_admin);
			System.setProperty("oracle.net.tns_admin", tns_admin);
		}
	}
	
	/**
	 * Branches on the server flag. Outside server mode, the process's own Kerberos identity is
	 * used directly. In server mode, a KerberosContext built from the workgroup auth mode supplies
	 * the service subject under which the connection is opened.
	 */
	private void createConnectionWithIntegratedAuth(boolean isTableauServer,
			Properties p, Map<String, String> attr) throws Exception {
		// creating connection using integrated authentication
		// In Tableau Desktop
		if (!isTableauServer) {
			// For Oracle, create a connection using native Oracle
			// integrated auth.
			if (attr.get(DataConnectionAttributes.ATTR_CLASS).equals(
					DataConnectionAttributes.VALUE_ORACLE_CLASS)) {
				// The Oracle class takes the native GSS path; all other classes go through
				// getConnection.
				conn = createOracleNativeKerberosConnection(p);
			} else {
				conn = getConnection(connectString, p);
			}
		} else {
			// In Tableau Server
			if (!attr.containsKey(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE)
					|| attr.get(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE).isEmpty()) {
				// An absent or empty mode is treated as as-is. The default is stored into attr so
				// the later Oracle check sees it.
				attr.put(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE,
						DataConnectionAuthenticationConst.VALUE_AUTH_MODE_AS_IS);
			}

			KerberosContext context;

			// The flag passed to KerberosContext is true only for the impersonate mode. Every
			// other value is rejected by the default branch, so context is always assigned before
			// use.
			switch (attr.get(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE)) {
			case DataConnectionAuthenticationConst.VALUE_AUTH_MODE_AS_IS:
				context = new KerberosContext(p, attr, false);
				break;
			case DataConnectionAuthenticationConst.VALUE_AUTH_MODE_KERBEROS_IMPERSONATE:
				context = new KerberosContext(p, attr, true);
				break;
			default:
				throw new Exception(String.format(
						"Error : Unsupported authentication mode %s",
						attr.get(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE)));
			}

			// For Oracle with impersonation, create a connection using
			// native Oracle integrated auth with delegated credentials.
			if (attr.get(DataConnectionAttributes.ATTR_CLASS).equals(
					DataConnectionAttributes.VALUE_ORACLE_CLASS)
					&& attr.get(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE).equals(
							DataConnectionAuthenticationConst.VALUE_AUTH_MODE_KERBEROS_IMPERSONATE)) {
				// Only Oracle with impersonation uses the delegated credentials. Every other
				// class, and Oracle in as-is mode, opens an ordinary driver connection inside the
				// service subject.
				conn = createOracleKerberosDelegationConnection(p, context);
			} else {
				conn = createConnectionWithSubject(context, connectString, p);
			}
		}
	}
	
	/**
	 * Loads all JDBC drivers available through ServiceLoader, logging any
	 * failures.
	 */
	static void loadInitialDrivers() {
		LOGGER.info("Loading drivers.");
		
		// Iterating the loader instantiates each provider class, which is how JDBC drivers
		// register themselves with DriverManager. The value returned by next() is discarded; only
		// the loading matters.
		ServiceLoader<Driver> loadedDrivers = ServiceLoader
				.load(Driver.class);
		
		Iterator<Driver> driversIterator = loadedDrivers.iterator();
		try {
			while (driversIterator.hasNext()) {
				// The inner catch skips one broken provider while the rest still load. The outer
				// catch covers failures from hasNext itself, which end the loop.
				try {
					driversIterator.next();
				} catch (Throwable t) {
					LOGGER.error("Exception while loading drivers.", t);
				}
			}
		} catch (Throwable t) {
			LOGGER.error("Exception while loading drivers.", t);
		}
		// The listing runs only at debug level because it inspects every registered driver's
		// protection domain.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Drivers loaded:");
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				Driver d = drivers.nextElement();
				LOGGER.debug(d.getClass().getName() + " from: "
						+ getDriverLocation(d));
			}
		}
	}
	
	/**
	 * Returns the jar or directory URL the driver class came from. It returns an empty string when
	 * the class has no code source or the lookup throws.
	 */
	private static String getDriverLocation(Driver d) {
		String location = "";
		try {
			CodeSource cs = d.getClass().getProtectionDomain().getCodeSource();
			if (cs != null) {
				location = cs.getLocation().toString();
			}
		} catch (Exception e) {
			// Ignore, location stays empty.
		}
		return location;
	}
	
	/**
	 * Walks the registered drivers itself, tries each one that accepts the URL in enumeration
	 * order, and returns the first non-null connection. The first SQLException is kept and thrown
	 * only if no driver connects, so a later driver can still succeed after an earlier one fails.
	 * With no exception and no connection, it throws a new SQLException with SQLState 08001.
	 */
	public static Connection getConnection(String url, Properties info)
			throws SQLException {
		
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		SQLException reason = null;
		
		while (drivers.hasMoreElements()) {
			Driver d = drivers.nextElement();
			
			try {
				if (d.acceptsURL(url)) {
					LOGGER.debug("Trying " + d.getClass() + " driver from: "
							+ getDriverLocation(d));
					
					Connection c = d.connect(url, info);
					// A null connection means the driver declined, so the loop moves on to the
					// next driver.
					if (c != null) {
						LOGGER.info("Connected using driver {"
								+ d.getClass().getName() + "}");
						return c;
					}
				}
				
			} catch (SQLException ex) {
				// Only the first error is kept; later failures are dropped.
				if (reason == null) {
					reason = ex;
				}
			}
		}
		
		if (reason != null) {
			LOGGER.error("getConnection failed: " + reason);
			throw reason;
		}
		
		throw new SQLException("No suitable driver found for " + url,
				"08001");
	}
	
	/**
	 * Runs the reflective Oracle build inside Subject.doAs with the service subject, and passes
	 * the impersonated user's credentials explicitly to the builder.
	 */
	private Connection createOracleKerberosDelegationConnection(Properties p,
			KerberosContext context) throws Exception {
		return Subject
				.doAs(context.getServiceSubject(),
						(PrivilegedExceptionAction<Connection>) () -> createOracleKerberosConnection(
								p,
								context.getImpersonationCredentials()));
	}
	
	/**
	 * Runs the ordinary driver walk inside Subject.doAs with the service subject. A checked
	 * exception from getConnection arrives wrapped in PrivilegedActionException.
	 */
	private Connection createConnectionWithSubject(KerberosContext context,
			String connectString, Properties p) throws PrivilegedActionException {
		return Subject.doAs(context.getServiceSubject(),
				(PrivilegedExceptionAction<Connection>) () -> getConnection(
						connectString, p));
	}
	
	/**
	 * Constructor using the default protocol id.
	 */
	public JDBCProtocolImpl(String connectString,
			HashMap<String, String> properties, HashMap<String, String> attr)
			throws Exception {
		this(connectString, properties, attr, DEFAULT_PROTOCOL_ID);
	}
	
	/**
	 * Parses the attr value in java.util.Properties format and copies every entry over p, so
	 * duplicate keys take the attr value. The constructor calls this only when that value is
	 * present and non-empty.
	 */
	static void setCustomProperties(Map<String, String> attr, Properties p)
			throws IOException {
		String serializedProperties = attr.get(keyJDBCProperties);
		Properties custom = new Properties();
		try (InputStream is = new ByteArrayInputStream(
				serializedProperties.getBytes());) {
			custom.load(is);
			p.putAll(custom);
		}
	}
	
	static void setCustomProperties(Properties p) throws IOException {
		// The path is read from p and removed before the file is opened, so the key stays out of
		// the connection properties even if reading the file fails.
		Path filepath = Paths.get(p.getProperty(keyPropertiesFile));
		// remove this from properties to be passed to connection
		p.remove(keyPropertiesFile);
		
		// File entries are applied last, so they override both the caller's properties and the
		// attr text.
		Properties custom = new Properties();
		try (InputStream is = Files.newInputStream(filepath);) {
			custom.load(is);
			p.putAll(custom);
		}
	}
	
	/**
	 * Points the JVM-wide JAAS config property at the jaas.conf resource on this class's
	 * classpath, given as a URL string. Construction fails if the resource is missing.
	 */
	private void loadJAASConfiguration() throws Exception {
		LOGGER.debug("Loading JAAS configuration.");
		
		URL url = getClass().getResource("/jaas.conf");
		if (url == null) {
			throw new Exception("Couldn't find JAAS configuration.");
		}
		
		System.setProperty("java.security.auth.login.config",
				url.toExternalForm());
	}
	
	private void loadDriver(String connectString) throws Exception {
		// If we don't have a matching driver add the stub for better error
		// messages.
		StubDriver.register();
		
		try {
			// Used only as a probe: getDriver throws when no registered driver accepts the URL,
			// and its result is discarded.
			DriverManager.getDriver(connectString);
		} catch (SQLException e) {
			String errorMessage = e.getMessage();
			// Only SQLState 08001 gets the replacement message. Every failure is rethrown as IM003
			// and keeps the original vendor error code.
			if (e.getSQLState().equals("08001")) {
				errorMessage = "No suitable driver installed, or the URL is incorrect";
			}
			throw new SQLException(errorMessage, SQLSTATE_NO_DRIVER,
					e.getErrorCode());
		}
	}
	
	/**
	 * For example, a stored "TRUE" or "true" gives true, while "1", "yes" or an absent key give
	 * false.
	 */
	private boolean hasCapability(String cap) {
		return capabilities.containsKey(cap)
				&& Boolean.valueOf(capabilities.get(cap));
	}
	
	/**
	 * Values are stored as given and re-read on every check, so a change affects only result sets
	 * built afterwards.
	 */
	@Override
	public void setCapability(String cap, String value) {
		capabilities.put(cap, value);
	}
	
	@Override
	public boolean canCancelQueries() {
		return hasCapability(CAP_JDBC_QUERY_CANCEL);
	}
	
	@Override
	public boolean mustSetClientInfo() {
		return hasCapability(CAP_JDBC_SET_CLIENT_INFO);
	}
	
	/**
	 * Create a Statement object for sending SQL statements to the database.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Statement getStatement() throws SQLException {
		// Each call replaces activeStatement, so cancelQuery reaches only the latest statement
		// created here or in prepareStatement.
		activeStatement = conn.createStatement();
		return activeStatement;
		// TODO: sign up for close
	}
	
	public PreparedStatement getPreparedStatement(String preparedSQLStatement)
			throws SQLException {
		// TODO: sign up for close
		return prepareStatement(preparedSQLStatement);
	}
	
	/**
	 * A null statement is ignored, and close errors are logged rather than thrown, so callers in
	 * finally blocks keep their own exception.
	 */
	private void closeStatement(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (Exception e) {
			LOGGER.error("Error occurred closing statement.", e);
		}
	}
	
	/**
	 * Retrieve results from JDBC Statement in protobuf-serialized format.
	 * 
	 * @param stmt
	 * @return
	 * @throws SQLException
	 */
	private ProtobufJDBCResultSet getResultSet(Statement stmt)
			throws SQLException {
		// The originating statement is handed to the result set. This is why the query paths skip
		// closing it when a result set exists.
		return new ProtobufJDBCResultSet(stmt.getResultSet(),
				SerializedResultSet.Format.Binary, Optional.of(stmt),
				ProtobufJDBCResultSet.getDefaultBlockCapacity(),
				trimCharPadding(), trimStringPadding(),
				bindBigDecimalToString());
	}
	
	/**
	 * Retrieve the results from JDBC ResultSet in protobuf-serialized format.
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private ProtobufJDBCResultSet getResultSet(ResultSet rs)
			throws SQLException {
		// No statement is attached. Used for result sets that come from DatabaseMetaData calls.
		return new ProtobufJDBCResultSet(rs, SerializedResultSet.Format.Binary,
				Optional.empty(),
				ProtobufJDBCResultSet.getDefaultBlockCapacity(),
				trimCharPadding(), trimStringPadding(),
				bindBigDecimalToString());
	}
	
	/**
	 * Retrieve the results (put in a single block) from JDBC ResultSet in
	 * protobuf-serialized format.
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private ProtobufJDBCResultSet getResultSetForSingleFetch(ResultSet rs)
			throws SQLException {
		// Same as getResultSet(ResultSet), but with a fixed block capacity of 16 * 1024 instead of
		// the default. Used for catalog, schema and table listings.
		return new ProtobufJDBCResultSet(rs, SerializedResultSet.Format.Binary,
				Optional.empty(), 16 * 1024, trimCharPadding(),
				trimStringPadding(), bindBigDecimalToString());
	}
	
	/**
	 * These flags are read from the capability map each time a result set is built.
	 */
	private boolean trimCharPadding() {
		return hasCapability(CAP_JDBC_TRIM_CHAR_PADDING);
	}
	
	private boolean trimStringPadding() {
		return hasCapability(CAP_JDBC_TRIM_STRING_PADDING);
	}
	
	private boolean bindBigDecimalToString() {
		return hasCapability(CAP_JDBC_BIND_BIGDECIMAL_STRING);
	}
	
	/**
	 * Execute a query by running a PreparedStatement with a specified set of
	 * parameters.
	 * 
	 * @param stmt
	 *            the PreparedStatement for which the parameters were prepared
	 * @param parameters
	 *            an array of parameters to be bound to the PreparedStatement
	 * @return a ProtobufResultSet with the results of the query or an empty
	 *         ProtobufResultSet.
	 * @throws Exception
	 */
	ProtobufResultSet executePreparedQuery(PreparedStatement stmt,
			Object[] parameters) throws Exception {
		// Ownership flag: the finally block closes the statement unless it produced a result set,
		// in which case it stays open for the returned ProtobufJDBCResultSet.
		boolean closeStatement = true;
		ProtobufJDBCResultSet results = null;
		try {
			// Add the parameters to the prepared statement.
			// Translate from what we were sent natively in the
			// Tableau data interpreters to their more general
			// JDBC equivalents.
			int pos = 1;
			// JDBC parameter indexes start at 1. For [5L, 2.5, "x"] this binds setLong(1, 5),
			// setDouble(2, 2.5) and setString(3, "x").
			if (parameters != null) {
				for (Object param : parameters) {
					LOGGER.debug("Adding param to prepared statement: "
							+ param.getClass());
					if (param instanceof Long) {
						stmt.setLong(pos, (Long) param);
					} else if (param instanceof Double) {
						stmt.setDouble(pos, (Double) param);
					} else if (param instanceof String) {
						stmt.setString(pos, (String) param);
					} else {
						// Any other type, Integer included, stops the call before execution; the
						// finally block still closes the statement.
						throw new Exception(
								"Parameter type not supported for query "
										+ param.getClass());
					}
					pos++;
				}
			} else
				LOGGER.info("No parameter for prepared statement.");
			
			// execute returns false for an update count or no result. That case yields an empty
			// ProtobufJDBCResultSet and closes the statement.
			if (stmt.execute()) {
				results = getResultSet(stmt);
				closeStatement = false;
			} else {
				results = new ProtobufJDBCResultSet();
			}
		} finally {
			if (closeStatement)
				closeStatement(stmt);
		}
		
		return results;
	}
	
	private ProtobufResultSet runPreparedQuery(String sql, Object[] parameters)
			throws Exception {
		// prepareStatement records this statement as activeStatement, so it can be cancelled while
		// it executes.
		PreparedStatement ps = getPreparedStatement(sql);
		return executePreparedQuery(ps, parameters);
	}
	
	private ProtobufResultSet runQuery(Statement stmt, String sql)
			throws SQLException {
		boolean closeStatement = true;
		ProtobufJDBCResultSet results = null;
		try {
			// Same ownership rule as executePreparedQuery: the statement stays open only when it
			// produced a result set.
			if (stmt.execute(sql)) {
				results = getResultSet(stmt);
				closeStatement = false;
			} else {
				results = new ProtobufJDBCResultSet();
			}
		} catch (SQLException e) {
			// Logs the SQL and the message, then rethrows unchanged; the finally block still
			// closes the statement.
			LOGGER.error("Exception in runQuery for query: {}. {}", sql,
					e.getMessage());
			throw e;
		} finally {
			if (closeStatement)
				closeStatement(stmt);
		}
		
		return results;
	}
	
	@Override
	public ProtobufResultSet runQuery(String sql, List<Object> parameters)
			throws Exception {
		// A null or empty list takes the plain Statement path. Any element sends the call to the
		// prepared path with positional binding.
		if (parameters != null && parameters.size() > 0) {
			return runPreparedQuery(sql, parameters.toArray());
		} else {
			return runQuery(getStatement(), sql);
		}
	}
	
	/**
	 * Execute the specified SQL query without parameters.
	 * 
	 * @param sql
	 *            The SQL query
	 * @return A ProtobufResultSet relating the result of the query.
	 */
	protected ProtobufResultSet runQuery(String sql) throws Exception {
		// Passing an empty list routes the call to the plain Statement path.
		List<Object> parameters = new ArrayList<Object>();
		return runQuery(sql, parameters);
	}
	
	/**
	 * A null statement is a no-op, so cancelling before any statement exists does nothing.
	 */
	public void cancel(Statement stmt) throws SQLException {
		if (stmt != null) {
			stmt.cancel();
		}
	}
	
	/**
	 * Cancel current query that is tracked in activeStatement
	 * 
	 * @throws Exception
	 */
	@Override
	public void cancelQuery() throws Exception {
		// Acts on whichever statement was last created or prepared on this connection.
		cancel(activeStatement);
	}
	
	PreparedStatement prepareStatement(String sql) throws SQLException {
		// The wall-clock time around prepare is logged in seconds; 1250 ms prints as 1.250000 sec.
		long start = System.currentTimeMillis();
		
		PreparedStatement statement = conn.prepareStatement(sql);
		
		LOGGER.info(String.format(
				"   [Time] JDBCProtocolImpl: Prepare statement took: %f sec.",
				(System.currentTimeMillis() - start) / 1000.0));
		
		// Prepared statements also become the cancel target, including those made for inserts and
		// metadata reads.
		activeStatement = statement;
		return statement;
	}
	
	@Override
	public DataInserter makeDataInserter(String sql) throws Exception {
		LOGGER.info("Prepare insert statement: " + sql);
		
		PreparedStatement statement = null;
		
		// If prepareStatement throws, statement is still null and closeStatement ignores it. If
		// the DataInserter constructor throws SQLException, the prepared statement is closed
		// before the rethrow.
		try {
			statement = prepareStatement(sql);
			
			return new DataInserter(statement);
		} catch (SQLException e) {
			closeStatement(statement);
			
			LOGGER.error("Exception in makeDataInserter for statement: {} ",
					sql, e);
			
			throw e;
		}
	}
	
	@Override
	public ProtobufResultSet enumerateCatalogs() throws SQLException {
		// Catalogs come back unfiltered as one single-fetch result set.
		DatabaseMetaData md = conn.getMetaData();
		ResultSet rs = md.getCatalogs();
		return getResultSetForSingleFetch(rs);
	}
	
	/**
	 * As per JDBC documentation, convert '_' to escape char and escape char to
	 * escape char so that a search pattern is matched as literal
	 * 
	 * @param name
	 *            : Name to be searched for
	 * @param escapeChar
	 *            : Escape char specified by the server
	 * @return : Updated pattern by escaping '_' and escape char
	 */
	private String escapeUnderscores(String name, char escapeChar) {
		// A null name passes through unchanged, so a null pattern still means no filter.
		if (name == null) {
			return null;
		}
		
		// The extra 8 characters only size the buffer, which grows if more escapes are needed.
		StringBuilder sb = new StringBuilder(name.length() + 8);
		// Each '_' and each escape character gets the escape character in front of it. With a
		// backslash, a_b becomes a\_b and a\b becomes a\\b; all other characters are copied
		// unchanged.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '_' || c == escapeChar) {
				sb.append(escapeChar);
			}
			
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	@Override
	public ProtobufResultSet enumerateSchemas(String catalog, String schema,
			boolean enableEscapeUnderscoreInNames) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// Escaping is opt-in. When it is off, '_' keeps its pattern meaning of any single
		// character.
		if (enableEscapeUnderscoreInNames)
			schema = escapeNames(schema);
		ResultSet rs = md.getSchemas(catalog, schema);
		return getResultSetForSingleFetch(rs);
	}
	
	@Override
	public ProtobufResultSet enumerateTables(String catalog, String schema,
			String table, boolean bIncludeSystemTables,
			boolean enableEscapeUnderscoreInNames) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		String[] types;
		// System tables and aliases are added only when requested; both lists include views,
		// synonyms and external tables.
		if (bIncludeSystemTables) {
			types = new String[] { "TABLE", "VIEW", "SYSTEM TABLE", "SYNONYM",
					"ALIAS", "EXTERNAL_TABLE" };
		} else {
			types = new String[] { "TABLE", "VIEW", "SYNONYM", "EXTERNAL_TABLE" };
		}
		// Only the table and schema patterns are escaped; the catalog is passed as given.
		if (enableEscapeUnderscoreInNames) {
			table = escapeNames(table);
			schema = escapeNames(schema);
		}
		ResultSet rs = md.getTables(catalog, schema, table, types);
		return getResultSetForSingleFetch(rs);
	}
	
	/**
	 * Uses the first character of the driver's search escape string. If the metadata call throws,
	 * or the string is null or empty, the exception is caught and the backslash default is used.
	 */
	public String escapeNames(String name) {
		char escapeChar = '\\';
		try {
			DatabaseMetaData md = conn.getMetaData();
			String escapeString = md.getSearchStringEscape();
			escapeChar = escapeString.charAt(0);
		} catch (Exception e) {
			LOGGER.error("Exception in escapeNames", e);
		}
		return escapeUnderscores(name, escapeChar);
	}
	
	public ByteBuffer readPreparedQueryMetadataBlob(String query)
			throws Exception {
		ProtobufMetadata.MetadataMessage metadata = readPreparedQueryMetadata(query);
		// Serializes the metadata message into a ByteBuffer through JDBCMetadataRecord; any error
		// from the read propagates.
		return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
	}
	
	private ProtobufMetadata.MetadataMessage readPreparedQueryMetadata(String query)
			throws Exception {
		LOGGER.info("Read metadata from prepared sql statement: " + query);
		// try-with-resources closes the statement on every path, including the execute fallback.
		// Because prepareStatement was used, the statement is still the cancel target.
		try (PreparedStatement pstmt = prepareStatement(query);) {
			ResultSetMetaData mt = pstmt.getMetaData();
			// getMetaData may return null when the driver cannot describe the columns before
			// execution.
			if (mt != null) {
				List<JDBCMetadataRecord> jdbcMetadata = JDBCMetadataRecord
						.makeJDBCMetadataRecords(mt);
				return JDBCMetadataRecord.toProtobuf(jdbcMetadata);
			} else {
				// No metadata before execution; execute the statement once to
				// obtain it from the result set.
				if (pstmt.execute()) {
					// The metadata is read from the result set while the statement is still open,
					// before the try closes it.
					return (getResultSet(pstmt).getProtobufMetadata());
				}
				LOGGER.warn("No metadata returned.");
				// With no result set, an empty default message is returned instead of an error.
				return ProtobufMetadata.MetadataMessage.getDefaultInstance();
			}
		} catch (Exception e) {
			LOGGER.error("Error reading metadata for prepared query: {}. {}",
					query, e.getMessage());
			throw e;
		}
	}
	
	public ByteBuffer readExecutedQueryMetadataBlob(String query)
			throws Exception {
		ProtobufMetadata.MetadataMessage metadata = readExecutedQueryMetadata(query);
		return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
	}
	
	private ProtobufMetadata.MetadataMessage readExecutedQueryMetadata(String query)
			throws Exception {
		LOGGER.info("Read metadata from executed sql statement: " + query);
		try {
			// executeQuery runs the query on the server; only the result set's metadata is kept,
			// and the statement closes when the block exits.
			try (Statement stmt = conn.createStatement();) {
				return getResultSet(stmt.executeQuery(query))
						.getProtobufMetadata();
			}
		} catch (Exception e) {
			LOGGER.error("Error reading metadata for executed query: {}. {}",
					query, e.getMessage());
			throw e;
		}
	}
	
	public ByteBuffer readMetadataBlob(String catalog, String schema,
			String table, boolean enableEscapeUnderscoreInNames)
			throws Exception {
		ProtobufMetadata.MetadataMessage metadata = readMetadata(catalog, schema, table,
				enableEscapeUnderscoreInNames);
		// Serializes the column metadata from readMetadata into a ByteBuffer.
		return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
	}
	
	@Override
	public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema,
			String table, boolean enableEscapeUnderscoreInNames)
			throws Exception {
		ResultSet rs = null;
		try {
			DatabaseMetaData md = conn.getMetaData();
			// Escaping runs before the empty checks; escaping an empty name leaves it empty.
			if (enableEscapeUnderscoreInNames) {
				schema = escapeNames(schema);
				table = escapeNames(table);
			}
			// Empty catalog and schema become null. Under JDBC, null does not narrow the search,
			// whereas an empty string matches only objects without a catalog or schema.
			if (catalog != null && 0 == catalog.length()) {
				catalog = null;
			}
			if (schema != null && 0 == schema.length()) {
				schema = null;
			}
			
			// "%" selects every column of the matching tables.
			rs = md.getColumns(catalog, schema, table, "%");
			
			ArrayList<JDBCMetadataRecord> metadata = new ArrayList<JDBCMetadataRecord>();
			while (rs.next()) {
				JDBCMetadataRecord r = new JDBCMetadataRecord();
				
				// Positions follow the getColumns layout: 4 column name, 5 SQL type, 6 type name,
				// 7 column size, 9 decimal digits, 10 radix, 11 nullability, 17 ordinal position.
				// The name fills both the remote name and the alias, and the column size fills
				// both precision and character length.
				r.setRemoteName(resultSetGetString(rs, 4));
				r.setRemoteAlias(resultSetGetString(rs, 4));
				r.setRemoteType(resultSetGetInt(rs, 5));
				r.setRemoteTypeName(resultSetGetString(rs, 6));
				r.setPrecision(resultSetGetInt(rs, 7));
				r.setScale(resultSetGetInt(rs, 9));
				// A nullability of 0 means no nulls, so both the nullable code and the unknown
				// code become true.
				r.setNullable(resultSetGetInt(rs, 11) != 0);
				r.setOrdinal(resultSetGetInt(rs, 17));
				r.setcharacterLength(resultSetGetInt(rs, 7));
				r.setNumPrecRadix(resultSetGetInt(rs, 10));
				
				metadata.add(r);
			}
			
			// Records are converted in the order the driver returned the rows.
			return JDBCMetadataRecord.toProtobuf(metadata);
		} catch (Exception e) {
			LOGGER.error("Error in readMetadata({}, {}, {}): {}", catalog,
					schema, table, e.getMessage());
			
			throw e;
		} finally {
			// rs is closed in finally whether building succeeds or fails; an error while closing
			// it is only logged.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				LOGGER.error("Error closing metadata result set.", e);
			}
		}
	}
	
	@Override
	public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery)
			throws Exception {
		// Prepared mode reads metadata without running the query when the driver allows it;
		// executed mode always runs the query.
		if (usePreparedQuery)
			return readPreparedQueryMetadata(query);
		else
			return readExecutedQueryMetadata(query);
	}
	
	/**
	 * A failed column read is logged with its getColumns column name and yields 0, so one bad
	 * field does not stop the whole listing.
	 */
	private int resultSetGetInt(ResultSet rs, int column) {
		try {
			return rs.getInt(column);
		} catch (SQLException e) {
			LOGGER.error("Exception occurred resultSetGetInt "
					+ SchemaIndices.DatabaseMetadata_GetColumns.toString(column)
					+ ": ", e);
			
			return 0;
		}
	}
	
	/**
	 * Same as resultSetGetInt, but returns null on failure.
	 */
	private String resultSetGetString(ResultSet rs, int column) {
		try {
			return rs.getString(column);
		} catch (SQLException e) {
			LOGGER.error("Exception occurred resultSetGetString "
					+ SchemaIndices.DatabaseMetadata_GetColumns.toString(column)
					+ ": ", e);
			
			return null;
		}
	}
	
	@Override
	public ProtobufResultSet readForeignKeys(String catalog, String schema,
			String table) throws SQLException {
		try {
			DatabaseMetaData md = conn.getMetaData();
			// Uses the default block capacity rather than the single-fetch one, and returns the
			// metadata result set wrapped for the caller.
			ResultSet rs = md.getImportedKeys(catalog, schema, table);
			return getResultSet(rs);
		} catch (SQLException e) {
			LOGGER.error("Error in readForeignKeys({}, {}, {}): {}", catalog,
					schema, table, e.getMessage());
			throw e;
		}
	}
	
	@Override
	public ProtobufResultSet readPrimaryKeys(String catalog, String schema,
			String table) throws SQLException {
		try {
			DatabaseMetaData md = conn.getMetaData();
			// Same pattern as readForeignKeys, using getPrimaryKeys.
			ResultSet rs = md.getPrimaryKeys(catalog, schema, table);
			return getResultSet(rs);
		} catch (SQLException e) {
			LOGGER.error("Error in readPrimaryKeys({}, {}, {}): {}", catalog,
					schema, table, e.getMessage());
			
			throw e;
		}
	}
	
	@Override
	public String getDriverVersionString() throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		return md.getDriverVersion();
	}
	
	@Override
	public String getServerVersionString() throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		return md.getDatabaseProductVersion();
	}
	
	public String getDriverJDBCVersionString() throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		
		// For major version 4 and minor version 2, this returns "4.2".
		int majorVersion = md.getJDBCMajorVersion();
		int minorVersion = md.getJDBCMinorVersion();
		
		return majorVersion + "." + minorVersion;
	}
	
	@Override
	public String getDriverName() throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		return md.getDriverName();
	}
	
	/**
	 * Levels are tested from entry upward and the first true answer wins, so a driver that reports
	 * entry level gets SQL92_ENTRY. Any SQLException maps to SQL_MINIMUM.
	 */
	private JDBCDialectProperties.SQL92_LEVEL getSQL92Level() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			if (md.supportsANSI92EntryLevelSQL())
				return JDBCDialectProperties.SQL92_LEVEL.SQL92_ENTRY;
			else if (md.supportsANSI92IntermediateSQL())
				return JDBCDialectProperties.SQL92_LEVEL.SQL92_INTERMEDIATE;
			else if (md.supportsANSI92FullSQL())
				return JDBCDialectProperties.SQL92_LEVEL.SQL92_FULL;
			else
				return JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM;
		} catch (SQLException e) {
			LOGGER.error("Error in getSQL92Level", e);
			return JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM;
		}
	}
	
	/**
	 * Returns the quote string exactly as the driver reports it, or an empty string on error.
	 */
	private String getIdentifierQuoteString() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getIdentifierQuoteString();
		} catch (SQLException e) {
			LOGGER.error("Error in getIdentifierQuoteString", e);
			return "";
		}
	}
	
	/**
	 * The function lists are lowercased; on error an empty string is returned.
	 */
	private String getNumericFunctions() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getNumericFunctions().toLowerCase();
		} catch (SQLException e) {
			LOGGER.error("Error in getNumericFunctions", e);
			return "";
		}
	}
	
	private String getStringFunctions() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getStringFunctions().toLowerCase();
		} catch (SQLException e) {
			LOGGER.error("Error in getStringFunctions", e);
			return "";
		}
	}
	
	private String getTimeDateFunctions() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getTimeDateFunctions().toLowerCase();
		} catch (SQLException e) {
			LOGGER.error("Error in getTimeDateFunctions", e);
			return "";
		}
	}
	
	private String getSystemFunctions() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getSystemFunctions().toLowerCase();
		} catch (SQLException e) {
			LOGGER.error("Error in getSystemFunctions", e);
			return "";
		}
	}
	
	/**
	 * Terms are lowercased like the function lists, with an empty string on error.
	 */
	private String getSchemaTerm() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getSchemaTerm().toLowerCase();
		} catch (SQLException e) {
			LOGGER.error("Error in getSchemaTerm", e);
			return "";
		}
	}
	
	private String getCatalogTerm() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getCatalogTerm().toLowerCase();
		} catch (SQLException e) {
			LOGGER.error("Error in getCatalogTerm", e);
			return "";
		}
	}
	
	/**
	 * An error yields false; the two mixed-case probes below follow the same rule.
	 */
	private Boolean supportsOuterJoins() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.supportsOuterJoins();
		} catch (SQLException e) {
			LOGGER.error("Error in supportsOuterJoins", e);
			return false;
		}
	}
	
	/**
	 * Both a null separator from the driver and an error fall back to ".".
	 */
	private String getCatalogSeparator() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			String sep = md.getCatalogSeparator();
			return (sep != null) ? sep : ".";
		} catch (SQLException e) {
			LOGGER.error("Error in getCatalogSeparator", e);
			return ".";
		}
	}
	
	private Boolean supportsMixedCaseIdentifiers() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.supportsMixedCaseIdentifiers();
		} catch (SQLException e) {
			LOGGER.error("Error in supportsMixedCaseIdentifiers", e);
			return false;
		}
	}
	
	private Boolean supportsMixedCaseQuotedIdentifiers() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.supportsMixedCaseQuotedIdentifiers();
		} catch (SQLException e) {
			LOGGER.error("Error in supportsMixedCaseQuotedIdentifiers", e);
			return false;
		}
	}
	
	/**
	 * Each probe handles its own SQLException and returns a default, so one unsupported call gives
	 * a partial result instead of a failure. The outer catch logs and rethrows anything else.
	 */
	public JDBCDialectProperties getDialectPropertiesImpl() throws Exception {
		try {
			
			JDBCDialectProperties dp = new JDBCDialectProperties();
			
			dp.setSQL92Level(getSQL92Level());
			dp.setIdentifierQuoteString(getIdentifierQuoteString());
			dp.setNumericFunctions(getNumericFunctions());
			dp.setStringFunctions(getStringFunctions());
			dp.setTimedateFunctions(getTimeDateFunctions());
			dp.setSystemFunctions(getSystemFunctions());
			dp.setSchemaTerm(getSchemaTerm());
			dp.setCatalogTerm(getCatalogTerm());
			dp.setSupportOuterJoins(supportsOuterJoins());
			dp.setCatalogSeparator(getCatalogSeparator());
			dp.setSupportsMixedCaseIdentifiers(supportsMixedCaseIdentifiers());
			dp.setSupportsMixedCaseQuotedIdentifiers(supportsMixedCaseQuotedIdentifiers());
			
			return dp;
		} catch (Exception e) {
			LOGGER.error("Error in getDialectPropertiesImpl", e);
			throw e;
		}
	}
	
	@Override
	public String getDialectProperties() throws Exception {
		// The returned text is whatever JDBCDialectProperties.toString produces.
		return getDialectPropertiesImpl().toString();
	}
	
	/**
	 * synchronized, so concurrent closes do not interleave. Metrics are logged only in
	 * protocol-server mode, and only after the connection closed without error.
	 */
	@Override
	public synchronized void close() throws Exception {
		try {
			LOGGER.info("Closing connection {}.", getProtocolId());
			// The connection is closed before the temporary SSL store, which is closed even when
			// the connection's close throws; conn is nulled so a repeated close skips it.
			try {
				if (conn != null)
					conn.close();
				conn = null;
				if (AppConfig.IsProtocolServer()) {
					LogHelpers.logGCMetrics();
					LogHelpers.logMemoryMetrics();
				}
			} finally {
				if (sslTempStore != null)
					sslTempStore.close();
				sslTempStore = null;
			}
		} catch (Exception e) {
			// An error from either close is logged once here and rethrown.
			LOGGER.error("Error occurred while closing the connection.", e);
			throw e;
		}
	}
	
	@Override
	public boolean isConnected(int timeoutInSeconds) throws SQLException {
		// isValid waits up to the given number of seconds; under JDBC, zero means no timeout.
		return conn.isValid(timeoutInSeconds);
	}
	
	@Override
	public void setClientInfo(Map<String, String> clientInfo)
			throws SQLException {
		// The map is copied into Properties because Connection.setClientInfo takes a Properties
		// object.
		Properties p = new Properties();
		p.putAll(clientInfo);
		conn.setClientInfo(p);
	}
	
	@Deprecated
	public ProtobufResultSet getIndexInfo(String catalog, String schema,
			String tableName, boolean unique, boolean approximate)
			throws SQLException {
		try {
			// The unique and approximate flags pass straight to the driver, and the rows use the
			// default block capacity.
			ResultSet rs = conn.getMetaData().getIndexInfo(catalog, schema,
					tableName, unique, approximate);
			return getResultSet(rs);
		} catch (SQLException e) {
			LOGGER.error("Error in getIndexInfo({}, {}, {}): {}", catalog,
					schema, tableName, e.getMessage());
			throw e;
		}
	}
}
