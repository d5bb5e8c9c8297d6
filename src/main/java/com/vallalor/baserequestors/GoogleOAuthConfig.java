/*
 * Supplies fixed Google sign-in settings to CustomDomainOAuthConfig. Each getter override returns
 * one of the static constants declared here, and getCustomDomainMappingOverrides looks its key up
 * in a one-entry map.
 */
package com.vallalor.baserequestors;

import java.util.HashMap;
import java.util.Map;

public class GoogleOAuthConfig extends CustomDomainOAuthConfig {
	
	public static final String 		CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
	public static final String 		CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
	
	public static final String[] 	REDIRECT_URIS = {"http://localhost:55555/Callback"};
	
	public static final String 		DEFAULT_INSTANCEURL = "https://accounts.google.com";
    /**
     * These are paths starting with "/", not full URLs, and the getters return them unchanged.
     */
    public static final String 		AUTH_URI = "/o/oauth2/auth";
    public static final String 		TOKEN_URI = "/o/oauth2/token";
    /**
     * The getters return these static arrays themselves, not copies, so a caller that writes into
     * one changes it for every later caller.
     */
    public static final String[] 	SCOPES = {
    	"https://www.googleapis.com/auth/bigquery",
    	"https://www.googleapis.com/auth/spreadsheets.readonly",
    	"https://www.googleapis.com/auth/analytics.readonly"
    };
    
    public static final String[] 	REQUIRED_AUTH_ATTRS = {"class"};
    /**
     * Refreshing needs the stored REFRESHTOKEN attribute as well as class, while authorizing needs
     * only class.
     */
    public static final String[] 	REQUIRED_REFRESH_ATTRS = {"REFRESHTOKEN", "class"};
    
    /**
     * The map holds a single entry, so "id-token" is the only key that gets an override.
     */
    public static final Map<String, String> ATTR_MAPPINGS_OVERRIDE = new HashMap<String, String>() {{
    	put("id-token", "id_token");
    }};

    @Override
	public String getClientID() {
		return GoogleOAuthConfig.CLIENT_ID;
	}
    @Override
	public String getClientSecret() {
		return GoogleOAuthConfig.CLIENT_SECRET;
	}
    @Override
	public String[] getScopes() {
		return GoogleOAuthConfig.SCOPES;
	}
    @Override
	public String[] getRedirectUris() {
		return GoogleOAuthConfig.REDIRECT_URIS;
	}
    @Override
	public String getAuthUri() {
		return GoogleOAuthConfig.AUTH_URI;
	}
    @Override
	public String getTokenUri() {
		return GoogleOAuthConfig.TOKEN_URI;
	}
	
    @Override
	public String[] getRequiredAuthAttrs() {
		return GoogleOAuthConfig.REQUIRED_AUTH_ATTRS;
	}
    @Override
	public String[] getRequiredRefreshAttrs() {
		return GoogleOAuthConfig.REQUIRED_REFRESH_ATTRS;
	}
	/**
	 * Returns the mapped name, or null when the key has none: "id-token" gives "id_token", and
	 * "class" gives null.
	 */
	@Override
	String  
		getCustomDomainMappingOverrides(
			String tableauKey) 
	{
		return ATTR_MAPPINGS_OVERRIDE.get(tableauKey);
	}
	
}
