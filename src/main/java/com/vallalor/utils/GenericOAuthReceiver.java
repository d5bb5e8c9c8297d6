/*
 * Runs a local Jetty server as the OAuth redirect target and passes the callback's query
 * parameters to a waiting thread through a CompletableFuture. Calls go in order: construct,
 * optionally setCallbackPath, then startServer, which fixes the port. Then getRedirectUri for the
 * authorization URL, waitForResponse on the login thread, and stop. The Jetty handler thread
 * completes the future; stop cancels it, which ends a pending wait with a TimeoutException.
 */
package com.vallalor.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;

public class GenericOAuthReceiver {
  /**
   * Null before startServer and after stop.
   */
  protected Server m_server;
  /**
   * Replaced by each startServer and completed by the handler or cancelled by stop; stop needs
   * startServer to have run first, since it dereferences this.
   */
  protected CompletableFuture<Map<String, String>> m_future;
  public static final Logger LOGGER = LogManager.getLogger(GenericOAuthReceiver.class);
  protected String m_host;
  /**
   * -1 until startServer, meaning any free port; after start it holds the bound port.
   */
  protected int m_port;
  /**
   * Compared exactly with the request target, so "/" matches only the root path.
   */
  protected String m_callbackPath;

  public GenericOAuthReceiver() {
    this("localhost");
  }

  public GenericOAuthReceiver(String host) {
    this(host, -1);
  }

  public GenericOAuthReceiver(String host, int port) {
    m_host = host;
    m_port = port;
    m_callbackPath = "/";
  }

  public String getRedirectUri() {
    return "http://" + m_host + ":" + m_port + m_callbackPath;
  }

  public void setCallbackPath(String callbackPath) {
    this.m_callbackPath = callbackPath;
  }

  public void startServer() throws IOException {
    if (m_port == -1) {
      m_server = new Server(0);
    } else {
      m_server = new Server(m_port);
    }
    for (Connector c : m_server.getConnectors()) {
      c.setHost(m_host);
    }
    m_future = new CompletableFuture<Map<String, String>>();
    m_server.addHandler(new GenericCallbackHandler());
    try {
      m_server.start();
      m_port = m_server.getConnectors()[0].getLocalPort();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public int getPort() {
    return m_port;
  }

  /**
   * Recorded from the callback's error parameter or by stop, and used as the TimeoutException
   * message when the wait is cancelled.
   */
  private String m_error;

  public Map<String, String> waitForResponse(long timeoutPeriod)
      throws TimeoutException, IOException {
    try {
      // A wait longer than timeoutPeriod milliseconds throws TimeoutException straight out of get,
      // since no catch below handles it.
      Map<String, String> response = m_future.get(timeoutPeriod, TimeUnit.MILLISECONDS);
      m_error = response.get("error");
      // A provider error such as access_denied becomes IOException "User authorization failed
      // (access_denied)".
      if (m_error != null) {
        String errorMsg = String.format(ErrorMessageStrings.USER_AUTH_FAILED_FORMAT, m_error);
        LOGGER.error("Error received while waiting for auth tokens {}.", errorMsg);
        throw new IOException(errorMsg);
      }
      return response;
    } catch (InterruptedException | CancellationException e) {
      LOGGER.warn(ErrorMessageStrings.OPERATION_INTERRUPTED_TIMEOUT);
      throw new TimeoutException(m_error);
    } catch (ExecutionException e) {
      LOGGER.error("Unexpected ExecutionException thrown. {}", e);
      throw new IOException(e);
    }
  }

  /**
   * Stops the redirect server.
   *
   * @throws IOException
   */
  public void stop() throws IOException {
    // Keeps any provider error already recorded; otherwise marks the stop.
    if (m_error == null) {
      m_error = ErrorMessageStrings.STOPPING_SERVER_MSG;
    }
    LOGGER.debug("Stopping the receiver and cancelling any running requests.");
    // cancel(false) does nothing once the handler has completed the future; otherwise a waiting
    // thread wakes with CancellationException.
    m_future.cancel(false);
    if (m_server != null) {
      try {
        m_server.stop();
      } catch (Exception e) {
        throw new IOException(e);
      }
      // Cleared so a second stop skips the server.
      m_server = null;
    }
  }

  public class GenericCallbackHandler extends AbstractHandler {

    @Override
    public void handle(
        String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
        throws IOException {
      if (!m_callbackPath.equals(target)) {
        return;
      }
      writeLandingHtml(response);
      // The response is completed before the future, so the browser gets the whole page even when
      // the waiting thread stops the server at once.
      ((Request) request).getConnection().completeResponse();
      response.getWriter().flush();
      ((Request) request).setHandled(true);

      Map<String, String> responseResults = new HashMap<>();

      // Only the first value of a repeated parameter is kept, and parameters with no values are
      // dropped. Example: ?code=a&code=b gives code=a.
      Map<String, String[]> results = request.getParameterMap();
      for (String result : results.keySet()) {
        String[] values = results.get(result);

        if (values == null || values.length == 0) {
          continue;
        }
        responseResults.put(result, values[0]);
      }

      // Only the first completion counts; later callbacks on the path do not change the result.
      m_future.complete(responseResults);
    }

    protected void writeLandingHtml(HttpServletResponse response) throws IOException {
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/html");
      // The receiver is stopped once the code arrives, so the browser must not keep this
      // connection for a later login's callback: a stopping server can leave it open unanswered.
      response.setHeader("Connection", "close");

      PrintWriter doc = response.getWriter();
      doc.println("<html>");
      doc.println(
          String.format(
              "<head><title>%s</title><meta charset='utf-8'/></head>",
              OAuthServerConstants.IDS_OAUTH_BROWSER_AUTHENTICATION_TITLE));
      doc.println("<body>");
      doc.println(
          String.format(
              "<style>#oauthBrowserDoneMessage %s </style>",
              OAuthServerConstants.BROWSER_AUTH_RESPONSE_MESSAGE_STYLES));
      doc.println(
          String.format(
              "<span id=oauthBrowserDoneMessage>%s</span>",
              OAuthServerConstants.IDS_OAUTH_BROWSER_LOGIN_DONE));

      // Rewrites the address bar to the last path segment without the query, so the code and state
      // leave the visible URL. Example: /cb?code=x becomes /cb.
      doc.println(
          "<script> window.history.pushState(\"object or string\", \"Title\", \"/\"+window.location.href.substring(window.location.href.lastIndexOf('/') + 1).split(\"?\")[0]);</script>");

      // Request close
      doc.println("<script type='text/javascript'>");
      // Tries to close the tab 10 ms after the page runs; if the browser refuses, the done message
      // stays visible.
      doc.println("window.setTimeout(function() {");
      doc.println("    window.open('', '_self', ''); window.close(); }, 10);");
      doc.println("</script>");

      doc.println("</body>");
      doc.println("</HTML>");

      doc.flush();
    }
  }
}
