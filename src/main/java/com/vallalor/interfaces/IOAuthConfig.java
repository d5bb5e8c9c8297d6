/*
 * Provider configuration: client credentials, scopes, redirect and endpoint URIs, the attribute
 * names each flow requires, and a conversion of key names for responses.
 */
package com.vallalor.interfaces;

public interface IOAuthConfig {
    public String getClientID();

    public String getClientSecret();

    public String[] getScopes();

    public String[] getRedirectUris();

    public String getAuthUri();

    public String getTokenUri();

    public String[] getRequiredAuthAttrs();

    public String[] getRequiredRefreshAttrs();

    public String convertTableauKeyToResponseKey(String tableauKey);

}
