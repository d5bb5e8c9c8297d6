package com.vallalor.utils;

/**
 * Names of capability flags; each field's value equals its own name.
 */
public class Capabilities {
  public static String CAP_SUPPORTS_CUSTOM_DOMAIN = "CAP_SUPPORTS_CUSTOM_DOMAIN";
  public static String CAP_REQUIRE_PKCE = "CAP_REQUIRE_PKCE";
  public static String CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD = "CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD";
  public static String CAP_SUPPORTS_STATE = "CAP_SUPPORTS_STATE";
  public static String CAP_REQUIRES_VERIFY_STATE = "CAP_REQUIRES_VERIFY_STATE";
}
