/*
 * Runs an OAuth authorization-code login through a local callback server, and refreshes access
 * tokens, using the per-class config from OAuthConfigRegistry. getOAuthTokens starts the receiver
 * and builds the authorization URL, adding PKCE values and a state when capability flags ask for
 * them. It opens the browser unless a cancel is pending, waits for the callback and checks its
 * state and error. It then exchanges the code through OAuthTokenRequest and copies the requested
 * values out of the response. The receiver, verifier, state and cancel flag are instance fields
 * shared across these steps, so one instance runs one login at a time.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.AuthenticationCodeReceiver;
import com.vallalor.utils.Capabilities;
import com.vallalor.utils.ErrorMessageStrings;
import com.vallalor.utils.LoadBrowserHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class 
		BaseOAuthRequestor 
	implements 
		IOAuthRequestor 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);
    /**
     * Shared by every instance and by every token request this class builds.
     */
    private static final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JacksonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * In milliseconds, as passed to waitForResponse: 120 * 1000 = 120000.
     */
    protected static final int LOGIN_PAGE_TIMEOUT_PERIOD = 120 * 1000; // 2 minutes of no input, stop the server.

    /**
     * Non-null only while the current login's callback server runs; cancelLogin stops it when set,
     * and every exit from getOAuthTokens leaves it null.
     */
    private AuthenticationCodeReceiver m_authenticationCodeReceiver;

    /**
     * Written by createAuthorizationCodeRequestUrl when PKCE is required and sent as code_verifier
     * by exchangeAuthorizationCodeForTokens; it is never cleared, so it only has meaning within
     * the login that set it.
     */
    private String m_codeVerifier;
    // The state sent in this login's authorization request, or null when none was sent.
    private String m_state;
    
    /**
     * Guards m_requestCancelled. cancelLogin sets the flag when no receiver exists, and
     * onAuthorization reads and clears it just before opening the browser.
     */
    private final Lock m_cancelRequestLock = new ReentrantLock();
    private boolean m_requestCancelled;

    /*
     ** ENTRY POINT
     */
    @Override
    public Map<String,String>
    	getOAuthTokens(
    		Map<String,String> providedConnectionAttrs,
			List<String> requestedOAuthTokenKeyset) 
		throws IOException, GeneralSecurityException 
    {
    	// Host, port and path must match the redirect URI in each config and the redirect_uri that
    	// OAuthTokenRequest sends, because the provider compares them.
    	AuthenticationCodeReceiver codeReceiver = new AuthenticationCodeReceiver(
			"localhost", 
			55555,
			"/Callback"
		);
    	
    	// Started before the URL is built or the browser opened, so a fast callback cannot arrive
    	// with nothing listening.
    	codeReceiver.startServer();
        
        // Published only after startServer returns; until then, cancelLogin takes its flag path.
        m_authenticationCodeReceiver = codeReceiver;
        
        try {        	
        	AuthorizationCodeRequestUrl authorizationCodeRequestUrl = createAuthorizationCodeRequestUrl(providedConnectionAttrs);
        	
        	// Throws CancellationException if a cancel was recorded before this point.
        	onAuthorization(authorizationCodeRequestUrl);
        	
        	// Blocks for up to LOGIN_PAGE_TIMEOUT_PERIOD milliseconds for the parameters of the
        	// callback request.
        	Map<String, String> authorizationCodeResult = codeReceiver.waitForResponse(LOGIN_PAGE_TIMEOUT_PERIOD);

        	String code = getAuthCodeFromResponse(providedConnectionAttrs, authorizationCodeResult);
        	
        	// Stopped and cleared before the token exchange, so the finally block does not stop it
        	// a second time.
        	codeReceiver.stop();
        	m_authenticationCodeReceiver = null;
        	
        	TokenResponse oauthTokenResponse = exchangeAuthorizationCodeForTokens(providedConnectionAttrs, code);
        	
        	// The class attribute selects the config that translates any requested key that the
        	// response lacks.
        	return extractRequestedOAuthTokensFromResponse(oauthTokenResponse, requestedOAuthTokenKeyset, providedConnectionAttrs.get("class"));
        } catch (
    		TimeoutException ex
		) {
        	LOGGER.error("Received TimeoutException: " + ex + " rethrowing as IOException.");
        	
        	m_authenticationCodeReceiver.stop();
        	m_authenticationCodeReceiver = null;
        	
        	// Callers see the timeout as an IOException whose cause is the TimeoutException.
        	throw new IOException(ex);
        } finally {
        	if (m_authenticationCodeReceiver != null) {
        		LOGGER.info("Stopping the receiver.");
        		// if we broke out in the middle of the authorization code flow, make sure we stop the receiver server.
        		m_authenticationCodeReceiver.stop();
        		m_authenticationCodeReceiver = null;
        	}
        	// A cancel that this login did not consume, such as one during the token exchange, ends with it.
        	m_cancelRequestLock.lock();
        	m_requestCancelled = false;
        	m_cancelRequestLock.unlock();
        }
    }

    	@Override
	public Map<String,String>
		refreshToken(
			Map<String,String> providedAttributes
		) throws IOException 
	{
    	// A missing or empty refresh token fails before any network call.
    	String refreshToken = providedAttributes.get("REFRESHTOKEN");
        
        if (refreshToken == null || refreshToken.isEmpty()) {
        	String msg = String.format(ErrorMessageStrings.MISSING_ATTR_ERROR_FORMAT, "REFRESHTOKEN");
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        String dsClass = providedAttributes.get("class");
        
        LOGGER.info("Got request to refresh access token for class: " + dsClass);

    	// class must be a key of DS_TO_CONFIG, since the result is used without a null check.
    	IOAuthConfig oauthConfig = OAuthConfigRegistry.DS_TO_CONFIG.get(dsClass);
    	
        StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
        
        // Prefixes the token path with the custom or default host, as the authorization flow does.
        createOAuthRequestUri(tokenUriBuilder, providedAttributes);
        
        String tokenUri = tokenUriBuilder.toString();
        
    	// The cast to JsonFactory selects OAuthTokenRequest's refresh_token constructor; passed as
    	// a JacksonFactory, overload resolution would pick the authorization_code constructor
    	// instead.
    	TokenRequest tokenRequest = new OAuthTokenRequest(
            HTTP_TRANSPORT, 
            (JsonFactory) JSON_FACTORY, 
            new GenericUrl(tokenUri), 
            refreshToken,
            new GoogleClientSecrets.Details()
                .setClientId(oauthConfig.getClientID())
                .setClientSecret(oauthConfig.getClientSecret())
        );
    	
    	TokenResponse response = tokenRequest.execute();
    	// The first two keys are added as strings by OAuthTokenRequest.execute. ACCESSTOKEN is not
    	// a response key and goes through the config's conversion, e.g. to access_token for
    	// CustomDomainOAuthConfig subclasses. If the provider sent no expires_in, that key is
    	// logged and left out.
    	List<String> requested = new ArrayList<String>();
    	requested.add("access-token-issue-time");
    	requested.add("access-token-expires-in");
    	requested.add("ACCESSTOKEN");
    	
    	return extractRequestedOAuthTokensFromResponse(response, requested, dsClass);
    }

    	@Override
    public List<String>
    		getRequiredAttributesForAuthorizationCode()
    {
    	return null;
    }

    	@Override
	public List<String> 
    		getRequiredAttributesForRefreshToken()
	{
    	return null;
    }

  	@Override
    public void    	
  		cancelLogin()
  	{
    	// Every path ends in a CancellationException thrown to the caller of cancelLogin.
    	LOGGER.info("Cancel login.");
    	
    	// With no receiver yet, or after it was cleared for the token exchange, only the flag is
    	// recorded.
    	if (m_authenticationCodeReceiver == null) {
    		LOGGER.error("No login flow browser loaded yet... still cancelling the request.");
    		
    		m_cancelRequestLock.lock();
    		
    		m_requestCancelled = true;
    		
    		m_cancelRequestLock.unlock();
    		
            throw new CancellationException("Cancelled the login flow before browser was opened.");
        }
        try {
        	m_authenticationCodeReceiver.stop();
        } catch (IOException e) {
        	LOGGER.error("Error stopping the receiver...");
        	throw new CancellationException("Unable to stop.");
        }
        throw new CancellationException("Cancelled the running login flow.");
    }

    protected AuthorizationCodeRequestUrl
    	createAuthorizationCodeRequestUrl(
    		Map<String,String> providedAttrs)
		throws NoSuchAlgorithmException 
    {
    	String dbClass = providedAttrs.get("class");
    	
    	IOAuthConfig oauthConfig = OAuthConfigRegistry.DS_TO_CONFIG.get(dbClass);
        
    	// Host plus authorization path, e.g. for class salesforce without a custom domain, the
    	// default Salesforce host followed by /services/oauth2/authorize.
    	StringBuilder authUriBuilder = new StringBuilder(oauthConfig.getAuthUri());
    	
        createOAuthRequestUri(authUriBuilder, providedAttrs);
        
        String authUri = authUriBuilder.toString();
        
        LOGGER.debug("Authorization code request url without query: " + authUri);
        
        AuthorizationCodeRequestUrl url = new AuthorizationCodeRequestUrl(authUri, oauthConfig.getClientID());
        
        // Only the first configured redirect URI is used.
        url.setRedirectUri(oauthConfig.getRedirectUris()[0]);
        url.setScopes(Arrays.asList(oauthConfig.getScopes()));
        
        // Boolean.valueOf gives false for a missing attribute, so each capability is off unless
        // its value is "true", ignoring case.
        if (Boolean.valueOf(providedAttrs.get(Capabilities.CAP_REQUIRE_PKCE))) {
        	LOGGER.debug("PKCE is required for this connector, generating PKCE values for request.");

        	// The verifier is kept for the token request; only its SHA-256 challenge goes into the
        	// URL.
        	m_codeVerifier = createCodeVerifier();
            String codeChallenge = generateCodeChallenge(m_codeVerifier);
            
            LOGGER.debug("Code Challenge created.");
            
            url.set("code_challenge", codeChallenge);
            
            // Without this flag, the challenge is sent with no code_challenge_method parameter.
            if (Boolean.valueOf(providedAttrs.get(Capabilities.CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD))) {
            	url.set("code_challenge_method", "S256");
            }
        }
        
        // Reset on every call, so a state left from an earlier login can never pass the check in
        // getAuthCodeFromResponse.
        m_state = null;
        if (Boolean.valueOf(providedAttrs.get(Capabilities.CAP_SUPPORTS_STATE))) {
        	LOGGER.debug("State is required for the OAuth request, generating state now.");
        	
        	String state = createState();
        	m_state = state;
        	
        	url.setState(state);
        }
        
        return url;
    }
    
    protected void 
    	onAuthorization(
    		AuthorizationCodeRequestUrl authorizationUrl) 
		throws IOException 
    {
    	LOGGER.debug("Waiting to open browser until we are sure no cancel request has been made.");
    	
    	// A pending cancel is consumed here: the flag is cleared and the login ends before the
    	// browser opens.
    	m_cancelRequestLock.lock();
    	
    	if (m_requestCancelled) {
    		LOGGER.error(ErrorMessageStrings.REQUEST_CANCELLED_MSG);
    		
    		m_requestCancelled = false;
    		m_cancelRequestLock.unlock();
    		
    		throw new CancellationException(ErrorMessageStrings.REQUEST_CANCELLED_MSG);
    	}
    		
    	m_cancelRequestLock.unlock();
    	
    	LOGGER.debug("No cancel request was made. Contiuing to attempt to open the browser.");
    	
        try {
            LoadBrowserHelper.loadAuthBrowserPage(authorizationUrl);
        } catch (Exception e) {
            LOGGER.error("Error opening browser.", e);
            // No callback can come without the page, so the login fails now rather than at its timeout.
            throw new IOException("Error opening browser: " + e.getMessage(), e);
        }
    }
    
    /**
     * The JacksonFactory-typed JSON_FACTORY selects OAuthTokenRequest's authorization_code
     * constructor, which authenticates the client with its ID and secret.
     */
    protected TokenResponse
    	exchangeAuthorizationCodeForTokens(
    		Map<String,String> providedConnectionAttrs, 
    		String authCode)
		throws IOException 
    {
        // m_codeVerifier is set in createAuthorizationCodeRequestUrl, which getOAuthTokens calls
        // before this method. Since the flow is blocking on one thread, it is the same instance's value.
    	
    	String dbClass = providedConnectionAttrs.get("class");
    	
    	IOAuthConfig oauthConfig = OAuthConfigRegistry.DS_TO_CONFIG.get(dbClass);
    
        StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
        
        createOAuthRequestUri(tokenUriBuilder, providedConnectionAttrs);
        
        String tokenUri = tokenUriBuilder.toString();
        
    	TokenRequest request = new OAuthTokenRequest(
            HTTP_TRANSPORT, 
            JSON_FACTORY, 
            new GenericUrl(tokenUri), 
            authCode,
            new GoogleClientSecrets.Details()
                .setClientId(oauthConfig.getClientID())
                .setClientSecret(oauthConfig.getClientSecret())
        );
    
        // Sent under the same flag that produced the challenge, so the verifier pairs with this
        // login's code_challenge.
        if (Boolean.valueOf(providedConnectionAttrs.get(Capabilities.CAP_REQUIRE_PKCE))) {
            request.set("code_verifier", m_codeVerifier);
        }
        
        return request.execute();
    }

    	private String
		getAuthCodeFromResponse(
			Map<String,String> providedConnectionAttrs, 
			Map<String,String> authorizationCodeResult) 
		throws IOException
	{
    	// If CAP_REQUIRES_VERIFY_STATE is set but CAP_SUPPORTS_STATE is not, no state was sent and
    	// m_state is null, so every callback is rejected.
    	if (Boolean.valueOf(providedConnectionAttrs.get(Capabilities.CAP_REQUIRES_VERIFY_STATE))) {
    		// The callback must return the state that this login sent.
    		if (m_state == null || !m_state.equals(authorizationCodeResult.get("state"))) {
    			String msg = "The state returned by the authorization callback does not match the state sent.";
    			LOGGER.error(msg);
    			throw new IOException(msg);
    		}
    	}
    	
        // The state check runs first, so an error callback with a mismatched state reports the
        // state failure.
        final String error = authorizationCodeResult.get("error");
        if (error != null) {
            LOGGER.error(error);
            throw new IOException(error);
        }
        
        // Null when the callback carried neither code nor error; that null is then passed on to
        // the token request.
        return authorizationCodeResult.get("code");
    }

    protected Map<String,String>
	    extractRequestedOAuthTokensFromResponse(
	    	TokenResponse oauthTokenResponse, 
	    	List<String> requestedOAuthTokenKeyset,
	    	String dsClass) 
    throws IOException 
    {
    	IOAuthConfig oauthConfig = OAuthConfigRegistry.DS_TO_CONFIG.get(dsClass);
    	
    	// Result keys are the requested names, not the provider's. Unavailable keys are left out
    	// rather than mapped to null, so the result can be smaller than the request.
    	Map<String, String> result = new HashMap<String, String>();
        for (String requestedTokenKey : requestedOAuthTokenKeyset) {
        	/*
        	 * If the response does not contain the requested key directly,
        	 * the provider's config translates it to the key the provider uses,
        	 * e.g. "identityurl" is "id" for Salesforce and "instance_url" for Snowflake.
        	 */
        	
    		boolean responseHasKey = oauthTokenResponse.containsKey(requestedTokenKey);
    		// Example: ACCESSTOKEN against a response holding access_token has no direct key,
    		// converts to access_token, and its value is stored under ACCESSTOKEN.
    		String param = (responseHasKey) ? requestedTokenKey : oauthConfig.convertTableauKeyToResponseKey(requestedTokenKey);
        	
        	Object value = oauthTokenResponse.get(param);
            if (value == null) {
            	LOGGER.error("Invalid param: " + requestedTokenKey + " requested, or param does not exist in map.");
            	continue;
            }
            
            // One value of an unsupported type aborts the whole extraction with an IOException.
            String valueString = parseValueAsString(value);
            result.put(requestedTokenKey, valueString);
        }

        return result;
    }
    
    private void
    	createOAuthRequestUri(
    		StringBuilder baseUri, 
    		
    		Map<String,String> providedAttrs)
    {
    	LOGGER.info("Setting up the request url.");
    	
    	// A custom domain takes priority over the class's default host.
    	if (Boolean.valueOf(providedAttrs.get(Capabilities.CAP_SUPPORTS_CUSTOM_DOMAIN))) {
    		LOGGER.debug("Custom domain is supported. Attempting to use given custom domain.");
    		
    		String customDomainUrl = providedAttrs.get("instanceurl");
    		
    		if (customDomainUrl == null || customDomainUrl.isEmpty()) {
    			String msg = String.format(ErrorMessageStrings.MISSING_ATTR_ERROR_FORMAT, "instanceurl");
                LOGGER.error(msg);
                throw new IllegalArgumentException(msg);
    		}
    		
            
    		// Inserted verbatim, so instanceurl must carry the scheme; a trailing slash would
    		// double the slash the path starts with.
    		baseUri.insert(0, customDomainUrl);
    	} else if (OAuthConfigRegistry.DEFAULT_INSTANCE_URLS.containsKey(providedAttrs.get("class"))) {
    		// Classes in neither case, such as snowflake without the custom domain flag, keep the
    		// bare path.
    		baseUri.insert(0, OAuthConfigRegistry.DEFAULT_INSTANCE_URLS.get(providedAttrs.get("class")));
    	}
    }
    
    private String 
	    generateCodeChallenge(
	    	String codeVerifier) 
    throws NoSuchAlgorithmException 
    {
        // SHA-256 of the verifier's ASCII bytes gives 32 bytes, which unpadded URL-safe Base64
        // turns into 43 characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encodedhash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        String codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(encodedhash);
        
        return codeChallenge;
    }
    
    private String 
		createCodeVerifier()
	{
        // 64 random bytes become 86 URL-safe Base64 characters without padding.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[64];
        
        random.nextBytes(bytes);
        
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    
    private String
    	createState()
    {
        // A random number below 2^130 written in base 32 is at most 26 digits; leading zeros are
        // dropped, so it can be shorter.
        String state = new BigInteger(130, new SecureRandom()).toString(32);
        
        return state;
    }
    
    private String
    	parseValueAsString(
    		Object o) 
    throws IOException 
    {
    	// The values that OAuthTokenRequest.execute adds are already strings; the other types come
    	// from the parsed token response.
    	if (o instanceof Long) {
        	return Long.toString((Long)o);
        } else if (o instanceof Double) {
        	return Double.toString(((Double)o).doubleValue());
        } else if (o instanceof String) {
        	return (String)o;
        } else if (o instanceof Integer) {
        	return Integer.toString((Integer)o);
        } else {
        	throw new IOException("Unrecognized object type returned from the oauth response. Unexpected object.");
        }
    }

    
}
