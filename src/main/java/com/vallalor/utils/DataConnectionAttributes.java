package com.vallalor.utils;

/**
 * Keys of the connection-attribute maps given to OAuthServiceImpl. The class key selects the
 * requestor and use-galop the proxy. The five token and client-credential keys are exactly those
 * that OAuthAttrsFormatter masks before logging.
 */
public class DataConnectionAttributes {

  public static final String ATTR_CLASS = "class";
  public static final String CLIENT_ID = "CLIENTID";
  public static final String CLIENT_SECRET = "CLIENTSECRET";
  public static final String ACCESSTOKEN = "ACCESSTOKEN";
  public static final String REFRESHTOKEN = "REFRESHTOKEN";
  public static final String ATTR_INSTANCE_URL = "instanceurl";
  public static final String ID_TOKEN = "id-token";
  public static final String EXPIRES_IN = "access-token-expires-in";
  public static final String TOKEN_ISSUED_TIME = "access-token-issue-time";
  public static final String ATTR_USERNAME = "username";
  public static final String ATTR_IDENTITY_URL = "identityurl";
  public static final String ATTR_OAUTH_ENTITY = "oauth-client";
  public static final String ATTR_USE_GALOP = "use-galop";
  public static final String GALOP_URL = "galop_url";
}
