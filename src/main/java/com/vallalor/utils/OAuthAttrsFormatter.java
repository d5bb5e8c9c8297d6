/*
 * Returns a copy of an attribute map with secret values masked, for logging.
 */
package com.vallalor.utils;

import java.util.HashMap;
import java.util.Map;

public class OAuthAttrsFormatter {

  public static final String[] SECRETATTRS = {
    DataConnectionAttributes.ACCESSTOKEN,
    DataConnectionAttributes.ID_TOKEN,
    DataConnectionAttributes.CLIENT_ID,
    DataConnectionAttributes.REFRESHTOKEN,
    DataConnectionAttributes.CLIENT_SECRET
  };

  public static Map<String, String> getSecuritySerializedOAuthAttrs(Map<String, String> inTokens) {
    // A null or empty map is returned as the same instance.
    if (inTokens == null || inTokens.size() == 0) {
      return inTokens;
    }
    // Masks a copy, so the caller's map keeps the real values. Example: {ACCESSTOKEN: "abc",
    // class: "bigquery"} gives {ACCESSTOKEN: "********", class: "bigquery"}.
    Map<String, String> tokens = new HashMap<String, String>(inTokens);
    for (String attr : SECRETATTRS) {
      // Only keys already present are masked; absent secret keys are not added.
      if (tokens.containsKey(attr)) {
        tokens.put(attr, "********");
      }
    }
    return tokens;
  }
}
