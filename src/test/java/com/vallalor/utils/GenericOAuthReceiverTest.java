/*
 * Exercises the local OAuth callback receivers by starting each one, sending a real HTTP GET to
 * its port or redirect URI, and checking what waitForResponse hands back or throws. Tests that
 * stop the receiver in a finally block free its port even when an assertion fails. The cases cover
 * parameters kept as sent, an error callback turned into an IOException, a page written in full
 * before the receiver stops, stop ending a wait as a timeout, and a code arriving after
 * TimeoutWrappedReceiver has given up.
 */
package com.vallalor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class GenericOAuthReceiverTest {

    /**
     * Returns only the status code; the response body is never read.
     */
    private static int get(String url) throws IOException {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    void genericReceiverKeepsEveryParameterOfTheCallback() throws Exception {
        GenericOAuthReceiver receiver = new GenericOAuthReceiver();
        receiver.startServer();
        try {
            // The %40 must come back decoded as @, and both keys, including the upper-case one,
            // must be kept as sent.
            assertEquals(200, get("http://localhost:" + receiver.getPort() + "/?ACCESSTOKEN=a&username=u%40x"));
            Map<String, String> response = receiver.waitForResponse(5000);
            assertEquals(Map.of("ACCESSTOKEN", "a", "username", "u@x"), response);
        } finally {
            receiver.stop();
        }
    }

    @Test
    void codeReceiverKeepsCodeStateAndErrorAndFailsOnAnError() throws Exception {
        // The test never hard-codes a port and reaches the receiver only through getRedirectUri.
        AuthenticationCodeReceiver receiver = new AuthenticationCodeReceiver("localhost", -1, "/Callback");
        receiver.startServer();
        try {
            assertEquals(200, get(receiver.getRedirectUri() + "?code=c&state=s&extra=x"));
            Map<String, String> response = receiver.waitForResponse(5000);
            assertEquals("c", response.get("code"));
            assertEquals("s", response.get("state"));
            // A size of 3 shows that the extra parameter is kept alongside code and state.
            assertEquals(3, response.size());
        } finally {
            receiver.stop();
        }

        // The same receiver is started again after stop, so it must be restartable; this callback
        // carries only an error.
        receiver.startServer();
        try {
            get(receiver.getRedirectUri() + "?error=access_denied");
            IOException e = assertThrows(IOException.class, () -> receiver.waitForResponse(5000));
            assertEquals("User authorization failed (access_denied)", e.getMessage());
        } finally {
            receiver.stop();
        }
    }

    @Test
    void theBrowserGetsTheWholePageWhenTheReceiverStopsAtOnce() throws Exception {
        // Forty rounds alternate the two receiver types, giving a race between writing the page
        // and stopping the server many chances to show.
        for (int i = 0; i < 40; i++) {
            GenericOAuthReceiver receiver = (i % 2 == 0)
                ? new GenericOAuthReceiver() : new AuthenticationCodeReceiver("localhost", -1, "/");
            receiver.startServer();
            // Waiting and stopping run on another thread, so stop can begin as soon as the
            // callback arrives while this thread is still reading the page.
            CompletableFuture<Void> stopped = CompletableFuture.runAsync(() -> {
                try {
                    receiver.waitForResponse(5000);
                    receiver.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            URLConnection callback = new URL(receiver.getRedirectUri() + "?code=c").openConnection();
            String page = new String(callback.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The page is passed as the failure message, so a cut-off page is shown in full.
            assertTrue(page.endsWith("</HTML>\n"), page);
            // The next login's callback must not go over this connection to a stopped receiver.
            assertEquals("close", callback.getHeaderField("Connection"));
            // This rethrows any failure from waitForResponse or stop, wrapped by the future.
            stopped.get();
        }
    }

    @Test
    void stopEndsTheWaitAsATimeout() throws Exception {
        GenericOAuthReceiver receiver = new GenericOAuthReceiver();
        receiver.startServer();
        receiver.stop();
        // Stopping before any callback arrives must give the waiting caller a TimeoutException
        // carrying the shared stop message.
        TimeoutException e = assertThrows(TimeoutException.class, () -> receiver.waitForResponse(5000));
        assertEquals(ErrorMessageStrings.STOPPING_SERVER_MSG, e.getMessage());
    }

    @Test
    void aCodeThatComesAfterTheTimeoutLeavesTheCallerAlone() throws Exception {
        // The wrapped receiver here is the library's own LocalServerReceiver, and the 100 ms wait
        // ends before any callback is sent.
        LocalServerReceiver receiver = new LocalServerReceiver.Builder().setHost("localhost").build();
        String redirectUri = receiver.getRedirectUri();
        try {
            assertThrows(TimeoutException.class, () -> new TimeoutWrappedReceiver(receiver).waitForCode(100));
            assertEquals(200, get(redirectUri + "?code=late"));
            // The code runner ends once the receiver gives it the code; an interrupt would end this sleep.
            Thread.sleep(1000);
            // Thread.interrupted also clears the flag, so a stray interrupt cannot leak into later
            // tests.
            assertFalse(Thread.interrupted());
        } finally {
            receiver.stop();
        }
    }
}
