/*
 * A redirect receiver whose callback keeps just the code, state and error query parameters, unlike
 * the parent's handler, which keeps all of them. It reuses the parent's fields, waitForResponse,
 * stop and landing page; startServer differs only in the handler it installs.
 */
package com.vallalor.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;

public class AuthenticationCodeReceiver extends GenericOAuthReceiver {

  public AuthenticationCodeReceiver() {
    // Port -1 is passed on through the parent, so a free port is chosen when the server starts.
    super("localhost");
  }

  public AuthenticationCodeReceiver(String host) {
    super(host, -1);
  }

  public AuthenticationCodeReceiver(String host, int port) {
    super(host, port);
  }

  public AuthenticationCodeReceiver(String host, int port, String callbackPath) {
    super(host, port);
    this.setCallbackPath(callbackPath);
  }

  @Override
  public void startServer() throws IOException {
    if (m_port == -1) {
      // Port 0 lets the OS pick a free port; the bound port is read back after start so
      // getRedirectUri reports it.
      m_server = new Server(0);
    } else {
      m_server = new Server(m_port);
    }
    for (Connector c : m_server.getConnectors()) {
      c.setHost(m_host);
    }
    // A new future for each start, so a wait sees only this server's callback.
    m_future = new CompletableFuture<Map<String, String>>();
    m_server.addHandler(new AuthenticationCodeCallbackHandler());
    try {
      m_server.start();
      m_port = m_server.getConnectors()[0].getLocalPort();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  class AuthenticationCodeCallbackHandler extends GenericOAuthReceiver.GenericCallbackHandler {

    AuthenticationCodeCallbackHandler() {
      super();
    }

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException {
      // Other paths, such as a browser's favicon request, are left unhandled and do not complete
      // the future.
      if (!m_callbackPath.equals(target)) {
        return;
      }

      writeLandingHtml(response);
      // The response is completed before the future, so the browser gets the whole page even when
      // the waiting thread stops the server at once.
      ((Request) request).getConnection().completeResponse();
      response.getWriter().flush();
      ((Request) request).setHandled(true);

      // All three keys are always present; a missing parameter maps to null, so waitForResponse
      // sees an error only when the provider sent one.
      Map<String, String> results = new HashMap<>();
      results.put("code", request.getParameter("code"));
      results.put("state", request.getParameter("state"));
      results.put("error", request.getParameter("error"));

      m_future.complete(results);
    }
  }
}
