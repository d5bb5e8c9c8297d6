/*
 * Runs the gRPC service through its own main in this JVM and the sign-in server as a child Java
 * process, then calls the service over a plaintext channel. One server, one process, one channel
 * and the service's static registry are shared by every test. Logins start on another thread. The
 * login helper reads the requestor's private receiver, verifier and state by reflection, then
 * builds the authorize URL the browser would open. It follows the 302 to the receiver and waits
 * for the gRPC result. Tests that change system properties restore them in finally blocks so later
 * tests see the default service.
 */
package com.vallalor.oauthservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.connect.generated.OAuthServiceGrpc;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest.RequestType;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.TokenRequest;
import com.vallalor.grpc.OAuthGrpcServerInterceptor;
import com.vallalor.grpc.OAuthLibraryGrpcServer;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.GenericOAuthReceiver;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the service as its main starts it and the stand-in sign-in server from stubs/, and plays
 * the user's browser: it requests the authorization page with the parameters the flow sends and
 * follows the redirect to the flow's receiver.
 */
class OAuthServiceEndToEndTest {
    /**
     * Client id and secret pairs passed to the sign-in server process as arguments, after the "0"
     * argument.
     */
    private static final String[] CLIENTS = {
        "YOUR_SALESFORCE_CLIENT_ID:YOUR_SALESFORCE_CLIENT_SECRET",
        "YOUR_SNOWFLAKE_CLIENT_ID:YOUR_SNOWFLAKE_CLIENT_SECRET",
        "YOUR_GOOGLE_CLIENT_ID:YOUR_GOOGLE_CLIENT_SECRET"
    };
    /**
     * Every login requests these keys; tests that expect all of them back compare the result size
     * with this list's size.
     */
    private static final List<String> TOKEN_KEYS =
        Arrays.asList("ACCESSTOKEN", "REFRESHTOKEN", "identityurl", "access-token-issue-time");

    private static Process s_standIn;
    private static String s_standInUrl;
    /**
     * Receives what the service prints while starting, so a test can find its started line later.
     */
    private static final ByteArrayOutputStream s_stdout = new ByteArrayOutputStream();
    private static File s_portFile;
    private static ManagedChannel s_channel;
    private static OAuthServiceGrpc.OAuthServiceBlockingStub s_stub;

    @BeforeAll
    static void startServices() throws Exception {
        String[] command = new String[3 + CLIENTS.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "stubs/OAuthStandInServer.java";
        command[2] = "0";
        System.arraycopy(CLIENTS, 0, command, 3, CLIENTS.length);
        s_standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(s_standIn.getInputStream())).readLine();
        s_standInUrl = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);

        s_portFile = File.createTempFile("oauth-port", ".txt");
        // Deleting the fresh temp file means the path exists only once the server writes it, and
        // File.length returns 0 until then, so the wait below ends only after the port has been
        // written.
        s_portFile.delete();
        System.setProperty("oauthserver.portfilePath", s_portFile.getPath());
        PrintStream out = System.out;
        // System.out is replaced while main starts so the started line goes into s_stdout; it is
        // restored once the port file is filled.
        System.setOut(new PrintStream(s_stdout, true));
        Thread server = new Thread(() -> {
            try {
                OAuthLibraryGrpcServer.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the thread running main does not keep the JVM alive after the tests, even
        // if main never returns.
        server.setDaemon(true);
        server.start();
        waitFor(() -> s_portFile.length() > 0);
        System.setOut(out);
        int port = Integer.parseInt(Files.readString(s_portFile.toPath()).trim());
        s_channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        s_stub = OAuthServiceGrpc.newBlockingStub(s_channel);
    }

    @AfterAll
    static void stopServices() {
        // Only the channel and the child process are closed; the in-process server ends with the
        // JVM.
        s_channel.shutdownNow();
        s_standIn.destroy();
    }

    @Test
    void startWritesThePortFileAndPrintsTheStartedLine() {
        // The port printed in the started line must be the one written to the port file.
        assertTrue(s_stdout.toString().contains("OAuthProviderService started, listening on " + readPortFile() + "."));
    }

    @Test
    void startRefusesWithoutThePortFileProperty() {
        // Without the property, a second server instance must refuse to start. The shared service
        // already read the property when it started, and the finally block puts the property back
        // for later tests.
        String portFile = System.clearProperty("oauthserver.portfilePath");
        OAuthLibraryGrpcServer server = new OAuthLibraryGrpcServer();
        try {
            assertThrows(IllegalStateException.class, server::start);
        } finally {
            server.shutdown();
            System.setProperty("oauthserver.portfilePath", portFile);
        }
    }

    @Test
    void requiredAuthRejectsACallWithoutThePassword() {
        // The running service picks these properties up on later calls without a restart, and the
        // finally block clears them so other tests call it without a password.
        System.setProperty("oauthserver.auth.required", "true");
        try {
            // With no password set, a call without the header is not taken as carrying the empty one.
            StatusRuntimeException unset = assertThrows(StatusRuntimeException.class, () -> validate(s_stub));
            assertEquals(Status.Code.UNAUTHENTICATED, unset.getStatus().getCode());

            System.setProperty("oauthserver.password", "s3cret");
            StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> validate(s_stub));
            assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());

            Metadata headers = new Metadata();
            headers.put(OAuthGrpcServerInterceptor.HEADER_AUTH, "s3cret");
            assertTrue(validate(s_stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))));
        } finally {
            System.clearProperty("oauthserver.auth.required");
            System.clearProperty("oauthserver.password");
        }
    }

    @Test
    void salesforceLoginWithPkceAndCheckedStateReturnsTheTokensAndRefusesAnotherState() throws Exception {
        // With CAP_REQUIRES_VERIFY_STATE, the flow checks the state that comes back to its
        // receiver against the one it sent.
        Map<String, String> attrs = attrs("salesforce", true);
        attrs.put("CAP_REQUIRES_VERIFY_STATE", "true");
        Map<String, String> tokens = login(attrs, "");
        assertEquals(TOKEN_KEYS.size(), tokens.size(), tokens.toString());
        assertTrue(tokens.get("identityurl").startsWith(s_standInUrl + "/id/"));

        // The failed login surfaces as the cause of the future's ExecutionException. It is a
        // StatusRuntimeException with status INTERNAL and a description that mentions the state.
        ExecutionException e = assertThrows(ExecutionException.class, () -> login(attrs, "&state=forged"));
        Status status = ((StatusRuntimeException) e.getCause()).getStatus();
        assertEquals(Status.Code.INTERNAL, status.getCode());
        assertTrue(status.getDescription().contains("state"), status.getDescription());
    }

    @Test
    void snowflakeLoginWithoutPkceReturnsTheRequestedTokens() throws Exception {
        Map<String, String> tokens = login(attrs("snowflake", false), "");
        // For this class the identity URL is the instance URL itself, read from the "instance_url"
        // response field.
        assertEquals(s_standInUrl, tokens.get("identityurl"));
        assertTrue(tokens.containsKey("REFRESHTOKEN"));
    }

    @Test
    void pkceLoginWithoutTheMethodCapabilityReturnsTheTokens() throws Exception {
        Map<String, String> attrs = attrs("snowflake", true);
        // PKCE and state stay on; only the method parameter is dropped, while the challenge sent
        // is still the SHA-256 digest.
        attrs.put("CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD", "false");
        assertTrue(login(attrs, "").containsKey("ACCESSTOKEN"));
    }

    @Test
    void refusedLoginFailsAtOnceWithAnErrorNamingIt() {
        // One case uses PKCE with state and the other is a Google class. The deny answer must end
        // the gRPC call within 10 seconds, well before the 30-second wait in login would time out.
        for (Map<String, String> attrs : List.of(attrs("snowflake", true), attrs("bigquery", false))) {
            long start = System.currentTimeMillis();
            ExecutionException e = assertThrows(ExecutionException.class, () -> login(attrs, "&decision=deny"));
            assertTrue(System.currentTimeMillis() - start < 10000, attrs.get("class"));
            Status status = ((StatusRuntimeException) e.getCause()).getStatus();
            assertEquals(Status.Code.INTERNAL, status.getCode());
            assertTrue(status.getDescription().contains("access_denied"));
        }
    }

    @Test
    void googleClassesLogInWithPkce() throws Exception {
        // For these classes the login helper sends PKCE with its method and a fixed state,
        // whatever the capability attributes say.
        for (String dbClass : new String[] {"bigquery", "google-sheets", "google-analytics"}) {
            Map<String, String> tokens = login(attrs(dbClass, false), "");
            assertTrue(tokens.containsKey("ACCESSTOKEN") && tokens.containsKey("REFRESHTOKEN"), dbClass);
        }
    }

    @Test
    void brokerLoginReturnsTheRequestedAttributes() throws Exception {
        // The broker returns the identity URL as the sign-in server's /id/ path followed by the
        // username.
        Map<String, String> tokens = login(galopAttrs(), "");
        assertEquals(s_standInUrl + "/id/someone@example.com", tokens.get("identityurl"));
        assertEquals(TOKEN_KEYS.size(), tokens.size(), tokens.toString());
    }

    @Test
    void refreshThroughEachRequestorReturnsANewAccessToken() throws Exception {
        // Each map is reused: the refresh token from its login is added, and the same map is sent
        // to refreshAccessToken. The new access token must be non-empty and differ from the first
        // one.
        for (Map<String, String> attrs : List.of(attrs("salesforce", true), attrs("bigquery", false), galopAttrs())) {
            Map<String, String> tokens = login(attrs, "");
            attrs.put("REFRESHTOKEN", tokens.get("REFRESHTOKEN"));
            Map<String, String> refreshed = s_stub.refreshAccessToken(
                RefreshTokenRequest.newBuilder().putAllProvidedAttributes(attrs).build()).getOauthTokensMap();
            assertFalse(refreshed.get("ACCESSTOKEN").isEmpty(), attrs.toString());
            assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
        }
    }

    @Test
    void refreshWithAnUnknownTokenFails() {
        Map<String, String> attrs = attrs("salesforce", false);
        // A refresh token the sign-in server never issued makes the refresh fail with INTERNAL.
        attrs.put("REFRESHTOKEN", "not-issued");
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> s_stub.refreshAccessToken(
            RefreshTokenRequest.newBuilder().putAllProvidedAttributes(attrs).build()));
        assertEquals(Status.Code.INTERNAL, e.getStatus().getCode());
    }

    @Test
    void requiredAttributesComeFromEachClassConfig() {
        // Each list is compared in order and depends on both the class and the request type.
        assertEquals(List.of("class"), required("salesforce", RequestType.AUTHORIZATION_CODE));
        assertEquals(List.of("REFRESHTOKEN", "username", "instanceurl"), required("snowflake", RequestType.REFRESH_TOKEN));
        assertEquals(List.of("REFRESHTOKEN", "class"), required("google-sheets", RequestType.REFRESH_TOKEN));
        assertEquals(List.of("class"), required("bigquery", RequestType.AUTHORIZATION_CODE));
        // With no password required, a token request carrying only the class is reported valid.
        assertTrue(validate(s_stub));
    }

    @Test
    void cancelAfterALoginFailsAndCancelDuringLoginCancelsOnlyThatLogin() throws Exception {
        Map<String, String> attrs = attrs("salesforce", false);
        login(attrs, "");
        // After a login has finished there is nothing to cancel, so the call fails with
        // FAILED_PRECONDITION. The next login succeeds, which shows no cancel was left waiting.
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
            () -> s_stub.cancelAuthentication(EmptyMessage.getDefaultInstance()));
        assertEquals(Status.Code.FAILED_PRECONDITION, e.getStatus().getCode());
        assertTrue(login(attrs, "").containsKey("ACCESSTOKEN"));

        BaseOAuthRequestor requestor = (BaseOAuthRequestor) registry().getOAuthRequestor("salesforce");
        // This login is started without playing the browser. Once its receiver field is set, the
        // cancel hits that login, and it ends with status CANCELLED.
        CompletableFuture<?> running = startLogin(attrs);
        waitFor(() -> field(requestor, BaseOAuthRequestor.class, "m_authenticationCodeReceiver") != null);
        s_stub.cancelAuthentication(EmptyMessage.getDefaultInstance());
        ExecutionException cancelled = assertThrows(ExecutionException.class, () -> running.get(30, TimeUnit.SECONDS));
        assertEquals(Status.Code.CANCELLED, ((StatusRuntimeException) cancelled.getCause()).getStatus().getCode());

        // A later login succeeds, so the cancel was used up by the login it ended.
        assertTrue(login(attrs, "").containsKey("ACCESSTOKEN"));
    }

    /**
     * Every class gets a username, the sign-in server as its custom-domain instance URL, and one
     * flag that turns PKCE, the challenge method and state on or off together.
     */
    private static Map<String, String> attrs(String dbClass, boolean pkceAndState) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("class", dbClass);
        attrs.put("username", "someone@example.com");
        attrs.put("CAP_SUPPORTS_CUSTOM_DOMAIN", "true");
        attrs.put("instanceurl", s_standInUrl);
        attrs.put("CAP_REQUIRE_PKCE", String.valueOf(pkceAndState));
        attrs.put("CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD", String.valueOf(pkceAndState));
        attrs.put("CAP_SUPPORTS_STATE", String.valueOf(pkceAndState));
        return attrs;
    }

    private static Map<String, String> galopAttrs() {
        // use-galop makes login ask the registry for the broker requestor, and galop_url sends
        // that requestor to the sign-in server.
        Map<String, String> attrs = attrs("dropbox", false);
        attrs.put("use-galop", "true");
        attrs.put("galop_url", s_standInUrl);
        return attrs;
    }

    private static CompletableFuture<Map<String, String>> startLogin(Map<String, String> attrs) {
        OAuthTokenRequest request = OAuthTokenRequest.newBuilder()
            .putAllRequiredConnectionAttrs(attrs).addAllRequestedTokenKeyset(TOKEN_KEYS).build();
        // Runs on another thread because the blocking call returns only after the browser step
        // reaches the receiver.
        return CompletableFuture.supplyAsync(() -> s_stub.initialAuthorization(request).getOauthTokensMap());
    }

    /** Starts a login through the service and plays the browser; extraQuery is the user's answer. */
    private static Map<String, String> login(Map<String, String> attrs, String extraQuery) throws Exception {
        String dbClass = attrs.get("class");
        boolean galop = Boolean.parseBoolean(attrs.get("use-galop"));
        // This is the same requestor instance the service uses, taken from the service's static
        // registry, so its private fields show the running login.
        IOAuthRequestor requestor = registry().getOAuthRequestor(dbClass, galop);
        String authorizeUrl;
        String stateQuery = "";
        CompletableFuture<Map<String, String>> running;
        if (galop) {
            running = startLogin(attrs);
            waitFor(() -> field(requestor, GalopRequestor.class, "m_receiver") != null);
            GenericOAuthReceiver receiver = (GenericOAuthReceiver) field(requestor, GalopRequestor.class, "m_receiver");
            // The broker's authorize URL carries the local receiver's port as callbackurl,
            // together with the username and the instance URL.
            authorizeUrl = s_standInUrl + "/v1/prod/" + dbClass + "/oauth/authorize?callbackurl="
                + encode("http://localhost:" + receiver.getPort()) + "&username=" + encode(attrs.get("username"))
                + "&instanceurl=" + encode(attrs.get("instanceurl"));
        } else {
            // Verifier and state are cleared first so the wait below cannot accept values left
            // over from an earlier login.
            setField(requestor, "m_codeVerifier", null);
            setField(requestor, "m_state", null);
            // Google classes always use PKCE and never have their own state read here, whatever
            // their capability attributes say.
            boolean google = dbClass.startsWith("google") || dbClass.equals("bigquery");
            boolean pkce = google || Boolean.parseBoolean(attrs.get("CAP_REQUIRE_PKCE"));
            boolean state = !google && Boolean.parseBoolean(attrs.get("CAP_SUPPORTS_STATE"));
            running = startLogin(attrs);
            String receiverField = google ? "m_timeoutWrappedReceiver" : "m_authenticationCodeReceiver";
            Class<?> owner = google ? requestor.getClass() : BaseOAuthRequestor.class;
            // Verifier and state are set on the service's thread after startLogin returns, so the
            // wait lasts until the receiver and each value in use exist.
            waitFor(() -> field(requestor, owner, receiverField) != null
                && (!pkce || field(requestor, BaseOAuthRequestor.class, "m_codeVerifier") != null)
                && (!state || field(requestor, BaseOAuthRequestor.class, "m_state") != null));
            String provider = google ? "YOUR_GOOGLE" : dbClass.equals("salesforce") ? "YOUR_SALESFORCE" : "YOUR_SNOWFLAKE";
            String authPath = google ? "/o/oauth2/auth" : dbClass.equals("salesforce") ? "/services/oauth2/authorize" : "/oauth/authorize";
            // Rebuilds the URL the requestor would open from the provider's client id, its
            // authorize path and a fixed redirect URI.
            authorizeUrl = s_standInUrl + authPath + "?response_type=code&client_id=" + provider + "_CLIENT_ID"
                + "&redirect_uri=" + encode("http://localhost:55555/Callback");
            // After the user's answer, so that an answer with its own state is the one sent.
            stateQuery = "&state=" + (state ? field(requestor, BaseOAuthRequestor.class, "m_state") : "st4te");
            // The challenge is recomputed from the live verifier the way the requestor builds it;
            // for example, a 32-byte SHA-256 digest gives 44 base64url characters, which drop to
            // 43 once the padding is removed.
            if (pkce) {
                String verifier = (String) field(requestor, BaseOAuthRequestor.class, "m_codeVerifier");
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                boolean method = google || Boolean.parseBoolean(attrs.get("CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD"));
                authorizeUrl += (method ? "&code_challenge_method=S256" : "") + "&code_challenge="
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
            }
        }
        HttpURLConnection authorize = (HttpURLConnection) new URL(authorizeUrl + extraQuery + stateQuery).openConnection();
        // Redirects are not followed so the 302's Location header can be requested on its own, as
        // the browser would send it to the receiver.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        HttpURLConnection callback = (HttpURLConnection) new URL(authorize.getHeaderField("Location")).openConnection();
        // A 30-second read timeout stops the test from waiting forever on a receiver that never
        // answers.
        callback.setReadTimeout(30000);
        assertEquals(200, callback.getResponseCode());
        // The whole landing page, which ends the document.
        String page = new String(callback.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The page is trimmed and lower-cased before the check, so trailing whitespace or
        // upper-case tags still pass.
        assertTrue(page.trim().toLowerCase().endsWith("</html>"), page);
        // A failed login shows here as an ExecutionException whose cause is the gRPC error.
        return running.get(30, TimeUnit.SECONDS);
    }

    private static List<String> required(String dbClass, RequestType type) {
        return s_stub.getRequiredAttributes(
            GetRequiredAttributesRequest.newBuilder().setDbClass(dbClass).setType(type).build()).getRequiredAttrsList();
    }

    private static boolean validate(OAuthServiceGrpc.OAuthServiceBlockingStub stub) {
        return stub.validateAccessToken(
            TokenRequest.newBuilder().putProvidedAtributes("class", "salesforce").build()).getIsValid();
    }

    private static OAuthRequestorRegistry registry() {
        // The target is null because the registry is a static field of OAuthServiceImpl.
        return (OAuthRequestorRegistry) field(null, OAuthServiceImpl.class, "s_oauthRequestorRegistry");
    }

    /**
     * Reflective errors are wrapped in an unchecked exception so this helper can be called inside
     * the waitFor lambdas.
     */
    private static Object field(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The field is always looked up on BaseOAuthRequestor, so only that class's fields can be set.
     */
    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = BaseOAuthRequestor.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Polls every 20 ms for up to 20 seconds, about a thousand checks, and fails the test through
     * an assertion if the condition never holds.
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
            Thread.sleep(20);
        }
    }

    private static String readPortFile() {
        try {
            return Files.readString(s_portFile.toPath()).trim();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        // Form-encodes the value as UTF-8 for a query parameter, so for example ":" and "/" in a
        // URL become percent escapes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
