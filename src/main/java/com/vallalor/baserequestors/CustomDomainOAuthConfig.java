/*
 * Translates requested key names into token response field names for providers reached through a
 * custom domain. The shared mappings are checked first; any other key goes to the subclass
 * override, which may return null.
 */
package com.vallalor.baserequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class 
		CustomDomainOAuthConfig 
	implements 
		IOAuthConfig 
{
	public static final Map<String, String> ATTR_MAPPINGS = new HashMap<String, String>() {{
		put("ACCESSTOKEN", "access_token");
		put("REFRESHTOKEN", "refresh_token");
		put("access-token-issue-time", "issued_at");
	}};
	
	@Override
	public String 
		convertTableauKeyToResponseKey(
			String tableauKey) 
	{
		if (!ATTR_MAPPINGS.containsKey(tableauKey)) { 
			return getCustomDomainMappingOverrides(tableauKey);
		}
		
		return ATTR_MAPPINGS.get(tableauKey);
	}
	
	/**
	 * Package-private, so only subclasses in this package can implement it.
	 */
	abstract String getCustomDomainMappingOverrides(String tableauKey);
	
}
