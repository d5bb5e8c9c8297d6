package com.vallalor.utils;

/**
 * Shared message texts; the _FORMAT entries take one %s for String.format. GenericOAuthReceiver
 * fills USER_AUTH_FAILED_FORMAT with the provider's error and records STOPPING_SERVER_MSG when it
 * is stopped without one.
 */
public class ErrorMessageStrings {

  public static final String STOPPING_SERVER_MSG = "Stopping server...";
  public static final String USER_AUTH_FAILED_FORMAT = "User authorization failed (%s)";
  public static final String OPERATION_INTERRUPTED_TIMEOUT =
      "Operation interrupted, throwing timeout error.";
  public static final String HTTP_INTERNAL_SERVER_ERROR_MSG = "Internal server error.";
  public static final String ELEMENT_NOT_YET_SUPPORTED_FORMAT =
      "Element: %s not yet implemented.";
  public static final String REQUEST_CANCELLED_MSG =
      "Request has been cancelled before the browser was opened.";
  public static final String MISSING_ATTR_ERROR_FORMAT =
      "Required attribute: %s is either missing or null.";
}
