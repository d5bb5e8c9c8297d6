/*
 * Maps a connection's class attribute to its OAuth config and, for classes with a fixed host, to
 * that host, which BaseOAuthRequestor prefixes to the config's endpoint paths.
 */
package com.vallalor.baserequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class OAuthConfigRegistry {

	/**
	 * The three Google classes each get their own GoogleOAuthConfig instance.
	 */
	public static final Map<String, IOAuthConfig> DS_TO_CONFIG = new HashMap<String, IOAuthConfig>() {{
		put("snowflake", new SnowflakeOAuthConfig());
		put("salesforce", new SalesforceOAuthConfig());
		put("bigquery", new GoogleOAuthConfig());
		put("google-sheets", new GoogleOAuthConfig());
		put("google-analytics", new GoogleOAuthConfig());
	}};
	
	/*
	 * The host a class's endpoints are on when the connection does not give a custom domain.
	 */
	public static final Map<String, String> DEFAULT_INSTANCE_URLS = new HashMap<String, String>() {{
		// snowflake has no entry, so its host must come from the instanceurl attribute.
		put("salesforce", SalesforceOAuthConfig.DEFAULT_INSTANCEURL);
		put("bigquery", GoogleOAuthConfig.DEFAULT_INSTANCEURL);
		put("google-sheets", GoogleOAuthConfig.DEFAULT_INSTANCEURL);
		put("google-analytics", GoogleOAuthConfig.DEFAULT_INSTANCEURL);
	}};
	
	public static IOAuthConfig
		getOAuthConfig(
			String dsClass
		) 
	{
		 // Direct DS_TO_CONFIG lookups return null for an unknown class; this method instead fails
		 // with a NoSuchElementException naming the class.
		 IOAuthConfig config = DS_TO_CONFIG.get(dsClass);
		 if (config == null) {
			 throw new NoSuchElementException("The given class: " + dsClass + " does not have a configuration setup for oauth.");
		 }
		 
		 return config;
	}
}
