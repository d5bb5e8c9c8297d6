package com.elverel.auth;

import com.elverel.util.DataConnectionAttributes;
import com.sun.security.jgss.ExtendedGSSCredential;

import java.net.URI;
import java.nio.file.Paths;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos login of a service account from its keytab, and optionally the S4U2self credential of
 * a workgroup user obtained by that account.
 *
 * The login uses the JAAS entry {@value #LOGIN_ENTRY} of the configuration named by
 * java.security.auth.login.config; the principal and keytab read from system properties are added
 * to that entry's options as "principal" and "keyTab".
 */
public class KerberosContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(KerberosContext.class);

    /**
     * Name of the keytab login entry in jaas.conf.
     */
    static final String LOGIN_ENTRY = "ServiceKeytabLogin";

    private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";

    private final Subject serviceSubject;

    private GSSCredential impersonationCredentials;

    /**
     * Logs in the run-as service account, or with impersonate the impersonation account and then
     * obtains the credential of the user named by the attribute ATTR_IMPERSONATE_USER. A failed
     * login throws its LoginException.
     */
    public KerberosContext(Properties p, Map<String, String> attr, boolean impersonate)
            throws Exception {
        String principal;
        String keytab;
        if (impersonate) {
            principal = System.getProperty(DataConnectionAttributes.SYS_PROPERTY_IMP_RUN_AS_USER);
            keytab = System.getProperty(DataConnectionAttributes.SYS_PROPERTY_IMP_RUN_AS_USER_KEYTAB);
        } else {
            principal = System.getProperty(DataConnectionAttributes.SYS_PROPERTY_RUN_AS_USER);
            keytab = System.getProperty(DataConnectionAttributes.SYS_PROPERTY_RUN_AS_USER_KEYTAB);
        }

        serviceSubject = login(principal, toPath(keytab));

        if (impersonate) {
            String user = attr.get(DataConnectionAttributes.ATTR_IMPERSONATE_USER);
            try {
                impersonationCredentials = Subject.doAs(serviceSubject,
                        (PrivilegedExceptionAction<GSSCredential>) () -> impersonate(user));
            } catch (PrivilegedActionException e) {
                throw e.getException();
            }
            // A connection opened under Subject.doAs(serviceSubject, ...) finds it there.
            serviceSubject.getPrivateCredentials().add(impersonationCredentials);
            LOGGER.info("Obtained impersonation credentials of {} for {}", principal, user);
        }
    }

    /**
     * A keytab given as a file: URI is turned into a path; anything else is taken as a path.
     */
    private static String toPath(String keytab) {
        if (keytab != null && keytab.regionMatches(true, 0, "file:", 0, 5)) {
            return Paths.get(URI.create(keytab)).toString();
        }
        return keytab;
    }

    private static Subject login(String principal, String keytab) throws LoginException {
        LOGGER.info("Kerberos login of {} with keytab {}", principal, keytab);
        Configuration fileConfiguration = Configuration.getConfiguration();
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                AppConfigurationEntry[] entries = fileConfiguration.getAppConfigurationEntry(name);
                if (entries == null) {
                    return null;
                }
                AppConfigurationEntry[] withKeytab = new AppConfigurationEntry[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    Map<String, Object> options = new HashMap<>(entries[i].getOptions());
                    options.put("principal", principal);
                    options.put("keyTab", keytab);
                    withKeytab[i] = new AppConfigurationEntry(entries[i].getLoginModuleName(),
                            entries[i].getControlFlag(), options);
                }
                return withKeytab;
            }
        };
        LoginContext context = new LoginContext(LOGIN_ENTRY, new Subject(), null, configuration);
        context.login();
        return context.getSubject();
    }

    /**
     * Runs inside Subject.doAs of the service subject, whose ticket backs the initiate credential.
     */
    private static GSSCredential impersonate(String user) throws Exception {
        GSSManager manager = GSSManager.getInstance();
        GSSCredential serviceCredentials = manager.createCredential(null,
                GSSCredential.DEFAULT_LIFETIME, new Oid(KRB5_MECHANISM), GSSCredential.INITIATE_ONLY);
        return ((ExtendedGSSCredential) serviceCredentials)
                .impersonate(manager.createName(user, GSSName.NT_USER_NAME));
    }

    public Subject getServiceSubject() {
        return serviceSubject;
    }

    /**
     * Null unless the context was made with impersonation.
     */
    public GSSCredential getImpersonationCredentials() {
        return impersonationCredentials;
    }
}
