/*
 * OAuthStandInServer: a small stand-in OAuth 2.0 authorization server plus a sign-in broker. It is a stand-in
 * for the sign-in services, not the real ones, for local runs and tests of the OAuth gRPC service on this machine.
 * Binds to 127.0.0.1 only; all state is in memory. The user's answer is the query parameter decision=deny.
 *
 * Usage: java stubs/OAuthStandInServer.java <port> [client_id:client_secret ...]   (port 0 picks a free port)
 *
 * Provider, each path in a row behaves the same (authorization code grant with optional PKCE, refresh grant):
 *   GET  /services/oauth2/authorize  /oauth/authorize      /o/oauth2/auth
 *   POST /services/oauth2/token      /oauth/token-request  /o/oauth2/token
 * Broker, does the provider flow for the client and hands back the token attributes:
 *   GET  /<version>/<stage>/<class>/oauth/authorize?callbackurl=..&username=..&instanceurl=..
 *   POST /<version>/<stage>/<class>/oauth/refresh   (form: refresh_token=..)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OAuthStandInServer {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final long CODE_TTL_MS = 5 * 60 * 1000L;
    private static final int EXPIRES_IN = 3600;
    private static final Set<String> AUTHORIZE_PATHS = Set.of("/services/oauth2/authorize", "/oauth/authorize", "/o/oauth2/auth");
    private static final Set<String> TOKEN_PATHS = Set.of("/services/oauth2/token", "/oauth/token-request", "/o/oauth2/token");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> clients = new ConcurrentHashMap<>();
    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();       // token -> client_id
    private static final Map<String, String> brokerRefreshTokens = new ConcurrentHashMap<>(); // token -> username
    private static volatile int port;

    private record Grant(String clientId, String redirectUri, String challenge, String method, String scope, long created) {}

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/OAuthStandInServer.java <port> [client_id:client_secret ...]");
            System.exit(2);
        }
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            int colon = arg.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("expected client_id:client_secret, got: " + arg);
            }
            clients.put(arg.substring(0, colon), arg.substring(colon + 1));
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", OAuthStandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        port = server.getAddress().getPort();
        server.start();
        System.out.println("OAuthStandInServer listening on " + port);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.split("/", -1);
            boolean broker = seg.length == 6 && seg[0].isEmpty() && !seg[1].isEmpty() && !seg[2].isEmpty() && !seg[3].isEmpty()
                    && seg[4].equals("oauth") && (seg[5].equals("authorize") || seg[5].equals("refresh"));
            boolean authorize = AUTHORIZE_PATHS.contains(path) || (broker && seg[5].equals("authorize"));
            String allowed = authorize ? "GET" : TOKEN_PATHS.contains(path) || broker ? "POST" : null;
            if (allowed == null) {
                send(ex, 404, TEXT, "not found");
            } else if (!allowed.equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", allowed);
                send(ex, 405, TEXT, "method not allowed");
            } else if (broker && authorize) {
                brokerAuthorize(ex);
            } else if (broker) {
                brokerRefresh(ex);
            } else if (authorize) {
                authorize(ex);
            } else {
                token(ex);
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, TEXT, "malformed request");
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, "internal error");
        } finally {
            ex.close();
        }
    }

    private static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        String clientId = q.get("client_id");
        String redirectUri = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type"))) { send(ex, 400, TEXT, "response_type must be code"); return; }
        if (clientId == null || !clients.containsKey(clientId)) { send(ex, 400, TEXT, "unknown client_id"); return; }
        // The redirect URI is checked only as a loopback http URL and never against URIs
        // registered for the client, unlike a real authorization server, which accepts only
        // redirect URIs registered for that client.
        if (!isLoopbackHttp(redirectUri)) { send(ex, 400, TEXT, "redirect_uri must be http on localhost or 127.0.0.1"); return; }
        Map<String, String> out = new LinkedHashMap<>();
        String challenge = q.get("code_challenge");
        // A challenge without a method is S256: the service always sends one, and names the method only for providers that need it.
        String method = q.getOrDefault("code_challenge_method", challenge == null ? null : "S256");
        // No sign-in or consent step happens: every valid request gets a code at once unless it is
        // refused, whereas a real provider authenticates the user before issuing a code.
        if ("deny".equals(q.get("decision"))) {
            out.put("error", "access_denied");
        } else if ((method != null && !method.equals("S256") && !method.equals("plain")) || "".equals(challenge)) {
            out.put("error", "invalid_request");
        } else {
            long now = System.currentTimeMillis();
            codes.values().removeIf(g -> now - g.created() > CODE_TTL_MS);
            String code = randomToken();
            codes.put(code, new Grant(clientId, redirectUri, challenge, method, q.getOrDefault("scope", ""), now));
            out.put("code", code);
        }
        if (q.containsKey("state")) {
            out.put("state", q.get("state"));
        }
        redirect(ex, redirectUri, out);
    }

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> f = parseForm(readBody(ex));
        String[] cred = clientCredentials(ex, f);
        String secret = cred == null ? null : clients.get(cred[0]);
        if (secret == null || !MessageDigest.isEqual(utf8(secret), utf8(cred[1]))) {
            send(ex, 401, JSON, json("error", "invalid_client"));
            return;
        }
        String clientId = cred[0];
        String grantType = f.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            Grant grant = f.containsKey("code") ? codes.remove(f.get("code")) : null;  // single use
            String problem = checkGrant(grant, clientId, f);
            if (problem != null) { send(ex, 400, JSON, json("error", "invalid_grant", "error_description", problem)); return; }
            String refresh = randomToken();
            refreshTokens.put(refresh, clientId);
            send(ex, 200, JSON, tokenJson(clientId, refresh, grant.scope()));
        } else if ("refresh_token".equals(grantType)) {
            boolean known = f.containsKey("refresh_token") && clientId.equals(refreshTokens.get(f.get("refresh_token")));
            send(ex, known ? 200 : 400, JSON, known ? tokenJson(clientId, null, null) : json("error", "invalid_grant"));
        } else {
            send(ex, 400, JSON, json("error", "unsupported_grant_type"));
        }
    }

    /** Returns why the code cannot be exchanged, or null if it can. */
    private static String checkGrant(Grant grant, String clientId, Map<String, String> f) {
        if (grant == null) { return "unknown or already used code"; }
        if (System.currentTimeMillis() - grant.created() > CODE_TTL_MS) { return "code expired"; }
        if (!grant.clientId().equals(clientId)) { return "code was issued to another client"; }
        if (!grant.redirectUri().equals(f.get("redirect_uri"))) { return "redirect_uri does not match the one authorized"; }
        if (grant.challenge() == null) { return null; }
        String verifier = f.get("code_verifier");
        if (verifier == null) { return "code_verifier required"; }
        String derived = grant.method().equals("S256") ? s256(verifier) : verifier;
        return MessageDigest.isEqual(utf8(derived), utf8(grant.challenge())) ? null : "code_verifier does not match";
    }

    /**
     * The id URL points to a path under this server that handle answers with 404, while a real
     * provider serves identity data there; the access token is random and is stored nowhere.
     */
    private static String tokenJson(String clientId, String refresh, String scope) {
        return json("access_token", randomToken(), "refresh_token", refresh, "token_type", "Bearer", "expires_in", EXPIRES_IN,
                "scope", scope, "issued_at", String.valueOf(System.currentTimeMillis()),
                "id", baseUrl() + "/id/" + clientId, "instance_url", baseUrl());
    }

    private static void brokerAuthorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        String callback = q.get("callbackurl");
        String username = q.get("username");
        if (!isLoopbackHttp(callback)) { send(ex, 400, TEXT, "callbackurl must be http on localhost or 127.0.0.1"); return; }
        if (username == null || username.isEmpty()) { send(ex, 400, TEXT, "username is required"); return; }
        Map<String, String> out = new LinkedHashMap<>();
        if ("deny".equals(q.get("decision"))) {
            out.put("error", "access_denied");
        } else {
            String refresh = randomToken();
            brokerRefreshTokens.put(refresh, username);
            out.put("ACCESSTOKEN", randomToken());
            out.put("REFRESHTOKEN", refresh);
            out.put("access-token-issue-time", String.valueOf(System.currentTimeMillis()));
            out.put("access-token-expires-in", String.valueOf(EXPIRES_IN));
            out.put("username", username);
            out.put("instanceurl", q.getOrDefault("instanceurl", ""));
            // The identityurl leads to a path this server answers with 404, and instanceurl is
            // echoed from the query without any check.
            out.put("identityurl", baseUrl() + "/id/" + username);
        }
        redirect(ex, callback, out);
    }

    private static void brokerRefresh(HttpExchange ex) throws IOException {
        String refresh = parseForm(readBody(ex)).get("refresh_token");
        boolean known = refresh != null && brokerRefreshTokens.containsKey(refresh);
        send(ex, known ? 200 : 400, JSON, known ? json("ACCESSTOKEN", randomToken(), "access-token-issue-time",
                String.valueOf(System.currentTimeMillis()), "access-token-expires-in", String.valueOf(EXPIRES_IN))
                : json("error", "invalid_grant"));
    }

    /** Client id and secret from an HTTP Basic header (parts URL-decoded) or from the form; null if absent or malformed. */
    private static String[] clientCredentials(HttpExchange ex, Map<String, String> f) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return f.containsKey("client_id") && f.containsKey("client_secret")
                    ? new String[] {f.get("client_id"), f.get("client_secret")} : null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] {decode(pair.substring(0, colon)), decode(pair.substring(colon + 1))};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isLoopbackHttp(String url) {
        try {
            URI uri = new URI(url == null ? "" : url);
            return "http".equalsIgnoreCase(uri.getScheme()) && uri.getRawFragment() == null
                    && ("localhost".equalsIgnoreCase(uri.getHost()) || "127.0.0.1".equals(uri.getHost()));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static void redirect(HttpExchange ex, String base, Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder(base);
        String sep = base.indexOf('?') < 0 ? "?" : base.endsWith("?") || base.endsWith("&") ? "" : "&";
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        ex.getResponseHeaders().set("Location", sb.toString());
        send(ex, 302, TEXT, "");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = utf8(body);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);  // the exchange (and this stream) is closed by handle()
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readNBytes(1 << 16), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    /** A flat JSON object from key/value pairs: null values are left out, numbers are written bare. */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(kv[i].toString())).append(':');
                sb.append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : quote(kv[i + 1].toString()));
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static String s256(String verifier) {
        try {
            return b64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return b64url(bytes);
    }

    private static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
