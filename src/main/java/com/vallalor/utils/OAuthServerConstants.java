/*
 * Shared string constants: property keys for port files, auth-required flags, passwords and
 * password files, each under two prefixes, plus format templates and defaults for a broker URL and
 * text and CSS for a browser message.
 */
package com.vallalor.utils;

public class OAuthServerConstants {
  public static final String OAUTHSERVER_PORT_FILE_PROP  = "oauthserver.portfilePath";
  public static final String TABLEAU_PORT_FILE_PROP      = "tableau.port.file";

  public static final String OAUTHSERVER_AUTH_REQUIRED_PROP = "oauthserver.auth.required";
  public static final String TABLEAU_AUTH_REQUIRED_PROP = "tableau.auth.required";

  public static final String TABLEAU_PASSWORD_PROP = "tableau.password";

  public static final String TABLEAU_JAVA_PROPERTIES_FILE = "tableau.properties.filename";

  public static final String OAUTHSERVER_PASSWORD_FILE = "oauthserver.password.file";
  public static final String TABLEAU_PASSWORD_FILE = "tableau.password.file";
  public static final String OAUTHSERVER_PASSWORD = "oauthserver.password";

  /**
   * Five %s slots are filled in order, so formatting with a, b, c, d, e gives "/a/b/c/d/e".
   */
  public static final String DEFAULT_GALOP_PATH_FORMAT = "/%s/%s/%s/%s/%s";
  /**
   * String.format inserts the callback URL, user name and instance URL in that order, with no URL
   * encoding.
   */
  public static final String DEFAULT_GALOP_QUERY_FORMAT = "?callbackurl=%s&username=%s&instanceurl=%s";
  public static final String DEFAULT_GALOP_BASE_URL    = "https://auth-broker.example";
  public static final String DEFAULT_GALOP_VERSION     = "v1";
  public static final String DEFAULT_GALOP_STAGE       = "prod";
  public static final String DEFAULT_GALOP_REDIRECT    = "http://localhost:";

  public static final String IDS_OAUTH_BROWSER_AUTHENTICATION_TITLE = "Tableau Authentication";
  public static final String IDS_OAUTH_BROWSER_LOGIN_DONE = "Tableau created this window to authenticate. It is now safe to close it.";
  /**
   * Only the braced declarations, with no selector in front.
   */
  public static final String BROWSER_AUTH_RESPONSE_MESSAGE_STYLES = 
      "{" +
        "color: rgba(0, 0, 0, 0.8); " +
        "font-family: Arial, Helvetica, sans-serif; " +
        "font-weight: lighter; " +
        "font-size: 20px;" +
      "}";
}
