package com.elverel.util;

/**
 * Supported auth modes.
 */
public class DataConnectionAuthenticationConst {

  // Authentication mode that impersonates a Kerberos user.
  public static final String VALUE_AUTH_MODE_KERBEROS_IMPERSONATE = "kerberos-impersonate";

  // "As is" authentication mode.
  public static final String VALUE_AUTH_MODE_AS_IS = "as-is";

  /**
   * Matched as exact text, so changing a value changes behaviour, renaming a constant does not.
   */
  public static final String VALUE_AUTH_INTEGRATED = "auth-integrated";
  public static final String VALUE_AUTH_USERNAME_PASSWORD = "username-password";
}
