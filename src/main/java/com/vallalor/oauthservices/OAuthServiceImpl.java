/*
 * Entry points for OAuth login, token refresh and required-attribute queries. Each reads the
 * class, and for login and refresh the use-galop flag, from the attributes, resolves a requestor
 * from a shared static registry and delegates to it. Login stores its requestor in a static field
 * for the length of the call, so cancelLoginRequest on another thread can reach it. Both statics
 * are shared by all instances, and the field holds a single requestor at a time.
 */
package com.vallalor.oauthservices;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.baserequestors.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.DataConnectionAttributes;
import com.vallalor.utils.OAuthAttrsFormatter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthServiceImpl {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceImpl.class);

  /**
   * Built once in the static initializer, so the requestor instances it holds are shared by every
   * call on every instance.
   */
  private static OAuthRequestorRegistry s_oauthRequestorRegistry;

  /**
   * Holds the requestor of the running initialAuthorizationImpl call, which is what
   * cancelLoginRequest acts on; null when no login is running.
   */
  @VisibleForTesting protected static IOAuthRequestor s_requestor;

  static {
    s_oauthRequestorRegistry = new OAuthRequestorRegistry();
  }

  public Map<String, String> initialAuthorizationImpl(
      Map<String, String> providedConnectionAttrs, List<String> requestedOAuthTokenKeyset)
      throws TimeoutException, GeneralSecurityException, IOException {
    try {
      String dbClass = providedConnectionAttrs.get(DataConnectionAttributes.ATTR_CLASS);
      // parseBoolean gives false for a missing or null value, so Galop is chosen only when the
      // attribute reads "true", ignoring case.
      boolean useGalop =
          Boolean.parseBoolean(providedConnectionAttrs.get(DataConnectionAttributes.ATTR_USE_GALOP));
      LOGGER.debug("Executing the authorization request for dbClass: " + dbClass);
      IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(dbClass, useGalop);
      // Set before the blocking getOAuthTokens call so a cancel can reach it meanwhile; if the
      // registry throws, the field is never set.
      s_requestor = requestor;
      return requestor.getOAuthTokens(providedConnectionAttrs, requestedOAuthTokenKeyset);
    } catch (IOException e) {
      // A timeout is recognised by the text of the IOException's cause and rethrown as
      // TimeoutException; any other IOException propagates unchanged.
      if (e.getCause() != null && e.getCause().toString().contains("TimeoutException")) {
        String msg =
            "Authorization request timed out. "
                + "The user may have closed the browser or cancelled"
                + "the request.";
        LOGGER.error(msg, e);
        throw new TimeoutException(msg);
      }
      throw e;
    } finally {
      // Runs on success and on every exception, so a cancel after the call returns finds nothing
      // and throws.
      s_requestor = null;
    }
  }

  public void cancelLoginRequest() {
    // Fails when no authorization is running.
    if (s_requestor == null) {
      LOGGER.error("No requestor to cancel.");
      throw new IllegalStateException("No login request to cancel.");
    }
    s_requestor.cancelLogin();
  }

  public List<String> getRequiredAttributesForAuthorizationCode(String dbClass) {
    LOGGER.debug("Getting the auth code attrs for: " + dbClass);
    // Resolves without Galop, so a class that only Galop accepts throws here.
    IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(dbClass);
    List<String> requiredAttrs = requestor.getRequiredAttributesForAuthorizationCode();
    // A requestor shared by several classes leaves the lists to each class's config.
    return (requiredAttrs != null)
        ? requiredAttrs
        : Arrays.asList(OAuthConfigRegistry.getOAuthConfig(dbClass).getRequiredAuthAttrs());
  }

  public List<String> getRequiredAttributesForRefreshToken(String dbClass) {
    // Same fallback as for the auth-code attributes: the requestor's own list when it is non-null,
    // else the refresh list from the class's config.
    IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(dbClass);
    List<String> requiredAttrs = requestor.getRequiredAttributesForRefreshToken();
    return (requiredAttrs != null)
        ? requiredAttrs
        : Arrays.asList(OAuthConfigRegistry.getOAuthConfig(dbClass).getRequiredRefreshAttrs());
  }

  public Map<String, String> refreshToken(
      Map<String, String> providedConnectionAttrs, List<String> requestedOAuthTokenKeyset)
      throws IOException {
    String dbClass = providedConnectionAttrs.get(DataConnectionAttributes.ATTR_CLASS);
    boolean useGalop =
        Boolean.parseBoolean(providedConnectionAttrs.get(DataConnectionAttributes.ATTR_USE_GALOP));
    // Logged through the formatter so token and client values appear masked.
    LOGGER.debug(
        "provided attrs: "
            + OAuthAttrsFormatter.getSecuritySerializedOAuthAttrs(providedConnectionAttrs));
    LOGGER.debug("Executing the refresh token request for dbClass: " + dbClass);
    IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(dbClass, useGalop);
    return requestor.refreshToken(providedConnectionAttrs);
  }

  public boolean validateAccessToken(Map<String, String> providedAttributes) throws IOException {
    String dbClass = providedAttributes.get(DataConnectionAttributes.ATTR_CLASS);
    LOGGER.debug("Executing the refresh token request for dbClass: " + dbClass);
    // Only checks that the class resolves without Galop: it returns true when it does, and an
    // unknown class throws IllegalArgumentException.
    s_oauthRequestorRegistry.getOAuthRequestor(dbClass);
    return true;
  }
}
