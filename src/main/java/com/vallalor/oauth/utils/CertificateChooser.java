/*
 * chooseClientAlias is the one method with its own logic. It walks the server's key types in the
 * order given, asks the wrapped manager for matching aliases for each type, and returns the first
 * alias whose leaf certificate is within its validity dates now. Returning null makes the
 * handshake go on without a client certificate. Every other method passes its call to the wrapped
 * manager unchanged.
 */
package com.vallalor.oauth.utils;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Wraps a key manager and picks the client certificate offered in a TLS handshake:
// the first alias, for any of the key types the server accepts, whose certificate
// was issued by one of the server's accepted issuers and is valid now
public class CertificateChooser implements X509KeyManager {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(CertificateChooser.class);

    private final X509KeyManager m_keyManager;

    public CertificateChooser(X509KeyManager keyManager) {
        m_keyManager = keyManager;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Key type order wins over alias order. With {"RSA", "EC"}, an expired RSA alias and a
        // valid EC alias, the EC alias is chosen.
        for (String keyType : keyTypes) {
            String[] aliases = m_keyManager.getClientAliases(keyType, issuers);
            // The wrapped manager gives null when it has no alias for this key type and issuers,
            // so the next key type is tried.
            if (aliases == null) {
                continue;
            }
            for (String alias : aliases) {
                if (isUsable(alias)) {
                    LOGGER.info("Chose client certificate {}", alias);
                    return alias;
                }
            }
        }
        return null;
    }

    private boolean isUsable(String alias) {
        // Only the leaf certificate's dates are checked, not those of its issuers; a null or empty
        // chain counts as unusable.
        X509Certificate[] chain = m_keyManager.getCertificateChain(alias);
        if (chain == null || chain.length == 0) {
            return false;
        }
        try {
            // checkValidity throws when the certificate is expired or not yet valid, and any
            // exception here just skips this alias.
            chain[0].checkValidity();
            return true;
        } catch (Exception e) {
            LOGGER.debug("Skipping certificate {}: {}", alias, e.getMessage());
            return false;
        }
    }

    /**
     * The remaining methods pass straight through, so the server side and key lookups behave as in
     * the wrapped manager.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return m_keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return m_keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return m_keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return m_keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return m_keyManager.getPrivateKey(alias);
    }
}
