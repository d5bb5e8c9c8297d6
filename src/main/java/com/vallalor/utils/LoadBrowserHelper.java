/*
 * Opens the authorization URL in the user's browser: through the open command on macOS, and
 * through java.awt.Desktop on every other OS. The overload taking a request URL builds the string
 * and delegates.
 */
package com.vallalor.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadBrowserHelper {

  private static final Logger LOGGER = LogManager.getLogger(LoadBrowserHelper.class);

  public static void loadAuthBrowserPage(AuthorizationCodeRequestUrl authorizationUrl)
      throws IOException {
    String browseString = authorizationUrl.build();
    LoadBrowserHelper.loadAuthBrowserPage(browseString);
  }

  public static void loadAuthBrowserPage(String uri) throws IOException {
    if (System.getProperty("os.name").startsWith("Mac")) {
      // A JVM-wide system property set before launching the process, so it also applies to any
      // later process launches.
      System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
      LOGGER.debug("Detected Operating system is Mac. Launching using open command.");
      browseMac(uri);
    } else {
      browseWindows(uri);
    }
  }

  public static void browseMac(String browseString) throws IOException {
    LOGGER.info("Sending browser to: " + browseString);
    // start returns once the process is launched; its exit status and output are never read, so a
    // failed open raises nothing here.
    ProcessBuilder pb = new ProcessBuilder("open", browseString);
    pb.start();
  }

  /**
   * Throws when the browser fails to open the page; when browsing is unsupported, it only logs and
   * the caller gets no signal.
   */
  public static void browseWindows(String browseString) throws IOException {
    LOGGER.debug("Is desktop supported? " + Desktop.isDesktopSupported());
    if (Desktop.isDesktopSupported()) {
      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.BROWSE)) {
        LOGGER.info("Browsing is available.");
        try {
          LOGGER.info("Sending browser to: " + browseString);
          // A malformed string makes URI.create throw IllegalArgumentException, which is unchecked
          // and not caught below.
          desktop.browse(URI.create(browseString));
        } catch (IOException e) {
          // The caller fails the login, since no callback can come without the page.
          LOGGER.error("Error opening browser.", e);
          throw e;
        }
      } else {
        LOGGER.info("Browser is not available");
      }
    } else {
      LOGGER.error("Desktop functionality is not supported.");
    }
  }
}
