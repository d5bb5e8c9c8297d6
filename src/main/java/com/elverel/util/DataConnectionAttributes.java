package com.elverel.util;

/**
 * Names and values for connection attributes and system properties used for authentication.
 */
public class DataConnectionAttributes {

    /**
     * Connection attribute naming the data source class; VALUE_ORACLE_CLASS is one of its values.
     */
    public static final String ATTR_CLASS = "class";

    /**
     * The class name of the protocol being extracted.
     */
    public static final String ATTR_PROTOCOL_ID = ":protocol-id";

    // Data connection attributes used to determine the authentication.
    public static final String VALUE_ORACLE_CLASS = "oracle";
    /**
     * Attribute names read from the connection to choose how to authenticate.
     */
    public static final String ATTR_AUTHENTICATION = "authentication";
    public static final String ATTR_WORKGROUP_AUTH_MODE = "workgroup-auth-mode";
    public static final String ATTR_GSS_TOKEN_NAME = "gss-token-name";
    /**
     * Starts with ":", like ATTR_PROTOCOL_ID, unlike the other attribute names here.
     */
    public static final String ATTR_IMPERSONATE_USER = ":workgroup-auth-user";

    /**
     * Two distinct spellings of the user attribute, both kept.
     */
    public static final String ATTR_USER = "user";
    public static final String ATTR_UID = "UID";

    // System properties.

    /**
    * User which is the target of the impersonation.
    */
    public static final String SYS_PROPERTY_IMP_RUN_AS_USER =
        "tableau.kerb.imp.service.account";

    /**
    * URI to the keytab file of the above user.
    */
    public static final String SYS_PROPERTY_IMP_RUN_AS_USER_KEYTAB =
        "tableau.kerb.imp.service.account.keytab";

    /**
    * User which is the target of the runAs.
    */
    public static final String SYS_PROPERTY_RUN_AS_USER =
        "tableau.kerb.runas.service.account";

    /**
    * URI to the keytab file of the above user.
    */
    public static final String SYS_PROPERTY_RUN_AS_USER_KEYTAB =
        "tableau.kerb.runas.service.account.keytab";

    // Oracle connection property
    public static final String ORACLE_CONNECTION_PROPERTY_THIN_NET_AUTHENTICATION_SERVICES =
        "oracle.net.authentication_services";
    /**
     * Value for the Oracle authentication services property above.
     */
    public static final String AUTHENTICATION_KERBEROS5 = "KERBEROS5";

    /**
     * Property keys for credentials, matched as exact strings.
     */
    public static final String PROPERTY_USERNAME = "username";
    public static final String PROPERTY_PASSWORD = "password";

    /**
     * JVM property to indicate if Tableau is Tableau Server.
     */
    public static final String SYS_PROPERTY_IS_TABLEAU_SERVER =
        "tableau.isServer";
}
