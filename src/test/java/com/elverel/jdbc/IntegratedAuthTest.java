/*
 * Runs integrated sign-in end to end against a real Kerberos realm. startKdc builds the realm once
 * for the class: config files, a realm database, three principals with keytabs, a running KDC, and
 * the JVM pointed at the new krb5.conf. Each test sets server system properties, builds a
 * JDBCProtocolImpl and checks the Subject that SubjectDriver left in openedUnder. clearProperties
 * resets both after every test.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Integrated (Kerberos) sign-in through JDBCProtocolImpl, on an MIT KDC started on loopback in a
 * temporary folder with its own krb5.conf, realm, principals and keytabs. The database is H2,
 * reached through a driver that records the subject each connection is opened under.
 */
class IntegratedAuthTest {

    private static final String REALM = "EXAMPLE.TEST";
    /**
     * Because nothing follows the prefix, connect hands H2 the bare in-memory URL.
     */
    private static final String URL = "jdbc:subject:kerberos";

    @TempDir
    static Path dir;

    private static Process kdc;

    /**
     * Static because the driver instance registered with DriverManager writes it and the tests
     * read it; null means no Subject was bound during connect.
     */
    private static Subject openedUnder;

    /**
     * H2 behind its own URL prefix, so that it alone takes the connections of these tests.
     */
    static class SubjectDriver extends org.h2.Driver {
        @Override
        public boolean acceptsURL(String url) {
            return url.startsWith(URL);
        }

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            if (!acceptsURL(url)) {
                return null;
            }
            // Captures the Subject that a Subject.doAs around the connection bound to the current
            // access control context, or null outside one.
            openedUnder = Subject.getSubject(AccessController.getContext());
            return super.connect("jdbc:h2:mem:" + url.substring(URL.length()), info);
        }
    }

    @BeforeAll
    static void startKdc() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again so the KDC can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // udp_preference_limit = 1 sends every request over TCP, and dns_lookup_kdc = false keeps
        // clients on the kdc line given here.
        Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = " + REALM
                + "\n forwardable = true\n udp_preference_limit = 1\n dns_lookup_kdc = false\n"
                + "[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        // Same loopback port for UDP and TCP; the database and stash stay in the temporary folder.
        Files.writeString(dir.resolve("kdc.conf"), "[kdcdefaults]\n kdc_listen = 127.0.0.1:" + port
                + "\n kdc_tcp_listen = 127.0.0.1:" + port + "\n[realms]\n " + REALM + " = {\n"
                + "  database_name = " + dir.resolve("principal") + "\n  key_stash_file = "
                + dir.resolve("stash") + "\n }\n");
        // -s writes the stash file that krb5kdc later reads, and -P gives the master password so
        // nothing prompts.
        run(null, "/usr/sbin/kdb5_util", "create", "-s", "-r", REALM, "-P", "master-key");
        StringBuilder commands = new StringBuilder();
        // Random keys are exported straight to per-principal keytabs, so no password is ever set.
        for (String name : List.of("runas", "imp", "alice")) {
            commands.append("addprinc -randkey ").append(name).append("\nktadd -k ")
                    .append(keytab(name)).append(' ').append(name).append('\n');
        }
        // This flag lets imp ask for tickets on a user's behalf, which the impersonation test
        // relies on.
        commands.append("modprinc +ok_to_auth_as_delegate imp\n");
        run(commands.toString(), "/usr/sbin/kadmin.local", "-r", REALM);
        // -n keeps krb5kdc in the foreground, so this Process handle tracks the real server.
        kdc = kerberosTool("/usr/sbin/krb5kdc", "-n", "-r", REALM)
                .redirectOutput(dir.resolve("kdc.log").toFile()).start();
        // Tests start only once the KDC accepts TCP on its port.
        waitForPort(port);

        // Must be set before the first Kerberos use in the JVM, which takes the realm and KDC from
        // this file.
        System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
        DriverManager.registerDriver(new SubjectDriver());
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.destroy();
        kdc.waitFor();
    }

    @AfterEach
    void clearProperties() {
        // Every property that serviceAccount and the tests set; clearing them puts the next test
        // back in desktop mode.
        Stream.of("tableau.isServer", "tableau.kerb.runas.service.account",
                "tableau.kerb.runas.service.account.keytab", "tableau.kerb.imp.service.account",
                "tableau.kerb.imp.service.account.keytab", "javax.security.auth.useSubjectCredsOnly")
                .forEach(System::clearProperty);
        openedUnder = null;
    }

    @Test
    void desktopOpensAsUsualAndDriverFindsUsersTicketCache() throws Exception {
        // The surefire configuration points KRB5CCNAME, the user's default ticket cache, here.
        run(null, "/usr/bin/kinit", "-k", "-t", keytab("alice"), "-c", System.getenv("KRB5CCNAME"),
                "alice");
        // No mode and no server property: the connection is expected to open with no Subject
        // bound.
        JDBCProtocolImpl protocol = new JDBCProtocolImpl(URL, new HashMap<>(), attributes(null));
        assertTrue(protocol.isConnected(5));
        assertNull(openedUnder);

        // As a driver that starts Kerberos itself does, through the JGSS entries of /jaas.conf.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        // With subject-only credentials off, JGSS may look past the Subject, so the default
        // initiator credential comes from alice's cache.
        GSSCredential own = GSSManager.getInstance().createCredential(GSSCredential.INITIATE_ONLY);
        assertEquals("alice@" + REALM, own.getName().toString());
        protocol.close();
    }

    @Test
    void serverAsIsOpensUnderRunAsAccount() throws Exception {
        serviceAccount("runas", "runas");
        // An empty mode is expected to be read as as-is and written back into attr.
        HashMap<String, String> attr = attributes("");

        JDBCProtocolImpl protocol = new JDBCProtocolImpl(URL, new HashMap<>(), attr);
        assertTrue(protocol.isConnected(5));
        assertEquals("as-is", attr.get("workgroup-auth-mode"));
        // The Subject holds exactly the run-as principal, so the connection ran under the service
        // account.
        assertEquals(Set.of(new KerberosPrincipal("runas@" + REALM)), openedUnder.getPrincipals());
        protocol.close();
    }

    @Test
    void serverImpersonationOpensWithUsersCredential() throws Exception {
        serviceAccount("imp", "imp");
        HashMap<String, String> attr = attributes("kerberos-impersonate");
        attr.put(":workgroup-auth-user", "alice");

        JDBCProtocolImpl protocol = new JDBCProtocolImpl(URL, new HashMap<>(), attr);
        assertTrue(protocol.isConnected(5));
        assertEquals(Set.of(new KerberosPrincipal("imp@" + REALM)), openedUnder.getPrincipals());
        // Exactly one GSSCredential, for alice, rides in the service account's Subject.
        Set<GSSCredential> credentials = openedUnder.getPrivateCredentials(GSSCredential.class);
        assertEquals(1, credentials.size());
        assertEquals("alice", credentials.iterator().next().getName().toString());
        protocol.close();
    }

    @Test
    void failuresCloseTheTemporaryStore() throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        // The sslcert PEM value is what could leave a conn-*.pem file; the before and after sets
        // must match on each failure.
        properties.put("sslcert", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n");
        Set<Path> before = temporaryPemFiles();

        System.setProperty("tableau.isServer", "true");
        // Server mode with the unknown mode basic must fail with this exact message.
        Exception unsupported = assertThrows(Exception.class,
                () -> new JDBCProtocolImpl(URL, properties, attributes("basic")));
        assertEquals("Error : Unsupported authentication mode basic", unsupported.getMessage());
        assertEquals(before, temporaryPemFiles());

        // A keytab that holds no key of the principal.
        serviceAccount("runas", "alice");
        // The run-as account paired with alice's keytab cannot log in, so the constructor throws
        // LoginException and no connection opens.
        assertThrows(LoginException.class,
                () -> new JDBCProtocolImpl(URL, properties, attributes("as-is")));
        assertEquals(before, temporaryPemFiles());
        assertNull(openedUnder);
    }

    /**
     * A null mode leaves the key out, while an empty string sets it empty; the tests use both.
     */
    private static HashMap<String, String> attributes(String mode) {
        HashMap<String, String> attr = new HashMap<>();
        attr.put("authentication", "auth-integrated");
        attr.put("class", "h2");
        if (mode != null) {
            attr.put("workgroup-auth-mode", mode);
        }
        return attr;
    }

    private static void serviceAccount(String account, String keytabOf) {
        String property = account.equals("imp") ? "tableau.kerb.imp.service.account"
                : "tableau.kerb.runas.service.account";
        System.setProperty("tableau.isServer", "true");
        System.setProperty(property, account + "@" + REALM);
        // The keytab is given as a file URI, and keytabOf may differ from account to build a
        // mismatched pair.
        System.setProperty(property + ".keytab", dir.resolve(keytabOf + ".keytab").toUri().toString());
    }

    private static Set<Path> temporaryPemFiles() throws IOException {
        // The pattern matches names such as conn-123.pem in java.io.tmpdir; comparing sets before
        // and after shows leftovers.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().matches("conn-.*\\.pem"))
                    .collect(Collectors.toSet());
        }
    }

    private static String keytab(String name) {
        return dir.resolve(name + ".keytab").toString();
    }

    private static ProcessBuilder kerberosTool(String... command) {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // These variables point the Kerberos tools at the temporary files instead of the system's
        // configs.
        builder.environment().put("KRB5_CONFIG", dir.resolve("krb5.conf").toString());
        builder.environment().put("KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
        return builder;
    }

    private static void run(String input, String... command) throws Exception {
        Process process = kerberosTool(command).start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes());
        }
        // Closing stdin even without input gives the tool end of input, so kadmin.local stops
        // reading.
        process.getOutputStream().close();
        // Output is drained before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
    }

    private static void waitForPort(int port) throws Exception {
        // Up to 101 attempts with 100 ms pauses, about ten seconds; when attempt i = 100 fails,
        // its IOException is rethrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
