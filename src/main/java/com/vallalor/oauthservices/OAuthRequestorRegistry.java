/*
 * Maps a datasource class name, plus a flag for the Galop proxy, to one of three requestors. The
 * requestors are built once in the constructor, so every call for the same class returns the same
 * shared instance. OAuthServiceImpl keeps one static registry and resolves a requestor here before
 * each token operation.
 */
package com.vallalor.oauthservices;

import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleRequestor;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.DatasourceClassNames;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthRequestorRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthRequestorRegistry.class);

  private GoogleRequestor m_googleRequestor;
  private GalopRequestor m_galopRequestor;
  private BaseOAuthRequestor m_baseOAuthRequestor;

  public OAuthRequestorRegistry() {
    m_googleRequestor = new GoogleRequestor();
    m_galopRequestor = new GalopRequestor();
    m_baseOAuthRequestor = new BaseOAuthRequestor();
  }

  public IOAuthRequestor getOAuthRequestor(String dbClass, boolean useGalop) {
    // Google classes win regardless of the flag. Snowflake goes to the base requestor only without
    // Galop, and salesforce always does. Any other class, including snowflake with Galop, goes to
    // Galop when the flag is set and throws otherwise. Example: ("snowflake", true) gives Galop;
    // ("postgres", false) throws. A null dbClass throws NullPointerException at the first equals.
    if (dbClass.equals(DatasourceClassNames.ATTR_BIGQUERY)
        || dbClass.equals(DatasourceClassNames.ATTR_GOOGLESHEETS)
        || dbClass.equals(DatasourceClassNames.ATTR_GOOGLEANALYTICS)) {
      return m_googleRequestor;
    } else if ((dbClass.equals(DatasourceClassNames.ATTR_SNOWFLAKE) && !useGalop)
        || dbClass.equals(DatasourceClassNames.ATTR_SALESFORCE)) {
      return m_baseOAuthRequestor;
    } else {
      if (useGalop) {
        LOGGER.info("Getting the oauth provider for a cloud file class. Using oauth proxy: Galop.");
        return m_galopRequestor;
      }
      throw new IllegalArgumentException(
          "Class: " + dbClass + " is not a valid oauth service connector.");
    }
  }

  public IOAuthRequestor getOAuthRequestor(String dbClass) {
    // Without the flag, only the Google classes, snowflake and salesforce resolve; any other class
    // throws IllegalArgumentException.
    return getOAuthRequestor(dbClass, false);
  }
}
