package com.vallalor.baserequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class OAuthConfigRegistry {

	public static final Map<String, IOAuthConfig> DS_TO_CONFIG = new HashMap<String, IOAuthConfig>() {{
		put("snowflake", new SnowflakeOAuthConfig());
		put("salesforce", new SalesforceOAuthConfig());
	}};
	
	public static IOAuthConfig
		getOAuthConfig(
			String dsClass
		) 
	{
		 IOAuthConfig config = DS_TO_CONFIG.get(dsClass);
		 if (config == null) {
			 throw new NoSuchElementException("The given class: " + dsClass + " does not have a configuration setup for oauth.");
		 }
		 
		 return config;
	}
}
