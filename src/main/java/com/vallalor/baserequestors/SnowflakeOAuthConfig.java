/*
 * Supplies the client credentials, endpoint paths, scope and redirect URI for the snowflake class,
 * plus one extra response-key mapping for CustomDomainOAuthConfig.
 */
package com.vallalor.baserequestors;

import java.util.HashMap;
import java.util.Map;

public class SnowflakeOAuthConfig extends CustomDomainOAuthConfig 
{		
	public static final String 		CLIENT_ID = "YOUR_SNOWFLAKE_CLIENT_ID";
	public static final String 		CLIENT_SECRET = "YOUR_SNOWFLAKE_CLIENT_SECRET";
	
	/**
	 * Must match the local receiver's host, port and path, and the redirect_uri sent by
	 * OAuthTokenRequest.
	 */
	public static final String[] 	REDIRECT_URIS = {"http://localhost:55555/Callback"};
	
    /**
     * This class has no default host, so these paths only form full URLs when the custom domain
     * capability is set and instanceurl is given.
     */
    public static final String 		AUTH_URI = "/oauth/authorize";
    public static final String 		TOKEN_URI = "/oauth/token-request";
    public static final String[] 	SCOPES = {"refresh_token"};
    
    /**
     * instanceurl is in both lists because every request needs it as the host.
     */
    public static final String[] 	REQUIRED_AUTH_ATTRS = {"instanceurl", "class", "username"};
    public static final String[] 	REQUIRED_REFRESH_ATTRS = {"REFRESHTOKEN", "username", "instanceurl"};
    
    /**
     * Consulted only for keys missing from the shared mappings; any other key yields null.
     */
    public static final Map<String, String> ATTR_MAPPINGS_OVERRIDE = new HashMap<String, String>() {{
    	put("identityurl", "instance_url");
    }};
    
    @Override
	public String getClientID() {
		return SnowflakeOAuthConfig.CLIENT_ID;
	}
    @Override
	public String getClientSecret() {
		return SnowflakeOAuthConfig.CLIENT_SECRET;
	}
    @Override
	public String[] getScopes() {
		return SnowflakeOAuthConfig.SCOPES;
	}
    @Override
	public String[] getRedirectUris() {
		return SnowflakeOAuthConfig.REDIRECT_URIS;
	}
    @Override
	public String getAuthUri() {
		return SnowflakeOAuthConfig.AUTH_URI;
	}
    @Override
	public String getTokenUri() {
		return SnowflakeOAuthConfig.TOKEN_URI;
	}
	
    @Override
	public String[] getRequiredAuthAttrs() {
		return SnowflakeOAuthConfig.REQUIRED_AUTH_ATTRS;
	}
    @Override
	public String[] getRequiredRefreshAttrs() {
		return SnowflakeOAuthConfig.REQUIRED_REFRESH_ATTRS;
	}
	@Override
	String  
		getCustomDomainMappingOverrides(
			String tableauKey) 
	{
		return ATTR_MAPPINGS_OVERRIDE.get(tableauKey);
	}
	
}
