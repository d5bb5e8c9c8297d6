package com.vallalor.utils;

/**
 * Parameter names of OAuth 2.0 messages. Code, state and error arrive on the redirect and equal
 * the keys AuthenticationCodeReceiver reads. The code_challenge names and S256 belong to PKCE, and
 * the rest name token-endpoint fields.
 */
public class OAuthConstants {
  public static final String HTTP_RESPONSE_CODE = "code";
  public static final String HTTP_RESPONSE_STATE = "state";
  public static final String HTTP_RESPONSE_ERROR = "error";
  public static final String HTTP_REQUEST_LOGIN_HINT = "login_hint";
  public static final String HTTP_REQUEST_REDIRECT_URI = "redirect_uri";

  public static final String HTTP_REQUEST_CODE_CHALLENGE = "code_challenge";
  public static final String HTTP_REQUEST_CODE_VERIFIER = "code_verifier";
  public static final String HTTP_REQUEST_CODE_CHALLENGE_METHOD = "code_challenge_method";
  public static final String S256_CODE_CHALLENGE_METHOD = "S256";
  public static final String HTTP_REQUEST_GRANT_TYPE = "grant_type";
  public static final String HTTP_RESPONSE_ACCESSTOKEN = "access_token";
  public static final String HTTP_RESPONSE_REFRESHTOKEN = "refresh_token";

  public static final String HTTP_RESPONSE_ISSUED_AT = "issued_at";

  public static final String HTTP_RESPONSE_CLIENT_ID = "client_id";
  public static final String HTTP_RESPONSE_CLIENT_SECRET = "client_secret";
}
