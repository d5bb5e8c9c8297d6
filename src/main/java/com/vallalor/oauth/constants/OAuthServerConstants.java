/*
 * Shared constants: keys for properties that configure the OAuth server, defaults and format
 * strings for building a redirect URL, resource bundle keys for the browser login page, and a
 * numeric length limit. No lookups happen here; each value is only a key or default for other code
 * to use.
 */
package com.vallalor.oauth.constants;

public class OAuthServerConstants {
  public static final String OAUTHSERVER_FORCE_GALOP = "oauthserver.forceGalop";
  public static final String OAUTHSERVER_USE_GALOP = "oauthserver.useGalop";

  public static final String OAUTHSERVER_PORT_FILE_PROP = "oauthserver.portfilePath";

  public static final String OAUTHSERVER_USE_MOCK_TESTING_AUTH_SERVER =
      "oauthserver.useMockTestingAuthorizationServer";

  public static final String OAUTHSERVER_DISABLE_SSL_SETUP =
      "oauthserver.disableJavaKeystoreSSLOverride";

  public static final String TABLEAU_PORT_FILE_PROP = "tableau.port.file";
  public static final String OAUTHSERVER_AUTH_REQUIRED_PROP = "oauthserver.auth.required";
  public static final String TABLEAU_AUTH_REQUIRED_PROP = "tableau.auth.required";
  public static final String OAUTHSERVER_PASSWORD_FILE = "oauthserver.password.file";
  public static final String TABLEAU_PASSWORD_PROP = "tableau.password";
  public static final String TABLEAU_PASSWORD_FILE = "tableau.password.file";
  public static final String OAUTHSERVER_PASSWORD = "oauthserver.password";
  public static final String TABLEAU_JAVA_PROPERTIES_FILE = "tableau.properties.filename";

  /**
   * The path format takes five %s arguments and the query format takes four (callback URL,
   * username, instance URL, role), filled in order by String.format; supplying fewer throws a
   * MissingFormatArgumentException.
   */
  public static final String DEFAULT_GALOP_PATH_FORMAT = "/%s/%s/%s/%s/%s";
  public static final String DEFAULT_GALOP_QUERY_FORMAT =
      "?callbackurl=%s&username=%s&instanceurl=%s&role=%s";
  public static final String DEFAULT_GALOP_BASE_URL = "https://galop.connectors.example";
  public static final String DEFAULT_GALOP_VERSION = "v1";
  public static final String DEFAULT_GALOP_STAGE = "prod";
  public static final String DEFAULT_GALOP_REDIRECT = "http://localhost:";

  /**
   * Limit of 64 for the length of a custom OAuth config id.
   */
  public static final int MAX_CUSTOM_OAUTH_CONFIG_ID_LENGTH = 64;

  // Login Page Keys
  public static final String OAUTH_SERVICE_IMPL_RESOURCE_BUNDLE =
      "strings/oauthServiceImplResourceBundle";
  /**
   * These values are keys into the resource bundle named above, not the displayed text itself.
   */
  public static final String IDS_OAUTH_BROWSER_LOGIN_DONE = "IDSOAuthBrowserLoginDoneMsg";
  public static final String IDS_OAUTH_BROWSER_AUTHENTICATION_TITLE =
      "IDSOAuthBrowserAuthenticationTitleMsg";
  public static final String IDS_OAUTH_BROWSER_LOGO_ALT = "IDSOauthBrowserLogoAltMsg";

  // Java System Properties
  public static final String HYPER_GENIE_CLIENT_ID_OVERRIDE = "hyper.genie.client.id.override";
  public static final String HYPER_GENIE_CLIENT_SECRET_OVERRIDE =
      "hyper.genie.client.secret.override";
  public static final String SNOWFLAKE_CUSTOM_INSTANCE_URLS = "snowflake.urls";
  public static final String SALESFORCE_CUSTOM_INSTANCE_URLS = "salesforce.urls";

  public static final String OAUTHSERVER_CONNECTION_TIMEOUT_MS =
      "oauthserver.connection.timeout.ms";
}
