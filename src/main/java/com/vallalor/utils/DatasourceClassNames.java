package com.vallalor.utils;

/**
 * Values of the class attribute that OAuthRequestorRegistry maps to the Google or the base
 * requestor.
 */
public class DatasourceClassNames {

  public static final String ATTR_BIGQUERY = "bigquery";
  public static final String ATTR_GOOGLESHEETS = "google-sheets";
  public static final String ATTR_GOOGLEANALYTICS = "google-analytics";
  public static final String ATTR_SALESFORCE = "salesforce";
  public static final String ATTR_SNOWFLAKE = "snowflake";
}
