/*
 * Supplies the client credentials, endpoint paths, scopes and redirect URI for the salesforce
 * class, plus one extra response-key mapping for CustomDomainOAuthConfig.
 */
package com.vallalor.baserequestors;

import java.util.HashMap;
import java.util.Map;

public class SalesforceOAuthConfig extends CustomDomainOAuthConfig {
	
	public static final String 		CLIENT_ID = "YOUR_SALESFORCE_CLIENT_ID";
	public static final String 		CLIENT_SECRET = "YOUR_SALESFORCE_CLIENT_SECRET";
	
	/**
	 * Must match the local receiver's host, port and path, and the redirect_uri sent by
	 * OAuthTokenRequest.
	 */
	public static final String[] 	REDIRECT_URIS = {"http://localhost:55555/Callback"};
	
	/**
	 * Registered in OAuthConfigRegistry.DEFAULT_INSTANCE_URLS as the host put in front of the
	 * paths below when no custom domain is given.
	 */
	public static final String 		DEFAULT_INSTANCEURL = "https://login.salesforce.com";
    /**
     * Paths only; createOAuthRequestUri puts the host in front of them.
     */
    public static final String 		AUTH_URI = "/services/oauth2/authorize";
    public static final String 		TOKEN_URI = "/services/oauth2/token";
    public static final String[] 	SCOPES = {"api", "id", "refresh_token"};
    
    public static final String[] 	REQUIRED_AUTH_ATTRS = {"class"};
    public static final String[] 	REQUIRED_REFRESH_ATTRS = {"REFRESHTOKEN", "username"};
    
    /**
     * Consulted only for keys missing from the shared mappings; any other key yields null.
     */
    public static final Map<String, String> ATTR_MAPPINGS_OVERRIDE = new HashMap<String, String>() {{
    	put("identityurl", "id");
    }};

    @Override
	public String getClientID() {
		return SalesforceOAuthConfig.CLIENT_ID;
	}
    @Override
	public String getClientSecret() {
		return SalesforceOAuthConfig.CLIENT_SECRET;
	}
    @Override
	public String[] getScopes() {
		return SalesforceOAuthConfig.SCOPES;
	}
    @Override
	public String[] getRedirectUris() {
		return SalesforceOAuthConfig.REDIRECT_URIS;
	}
    @Override
	public String getAuthUri() {
		return SalesforceOAuthConfig.AUTH_URI;
	}
    @Override
	public String getTokenUri() {
		return SalesforceOAuthConfig.TOKEN_URI;
	}
	
    @Override
	public String[] getRequiredAuthAttrs() {
		return SalesforceOAuthConfig.REQUIRED_AUTH_ATTRS;
	}
    @Override
	public String[] getRequiredRefreshAttrs() {
		return SalesforceOAuthConfig.REQUIRED_REFRESH_ATTRS;
	}
	@Override
	String  
		getCustomDomainMappingOverrides(
			String tableauKey) 
	{
		return ATTR_MAPPINGS_OVERRIDE.get(tableauKey);
	}
	
}
