/*
 * Creates a TLSv1.2 SSLContext from the key managers of CustomKeyManagerFactory and the trust
 * managers of CustomTrustManagerFactory, both resolved from system properties at call time. Each
 * call builds a fresh context. It can also report which protocols the client sessions cached in a
 * given context used.
 */
package de.pelnovik.runway.client.remoting.security;

import de.pelnovik.runway.model.RunwayRuntimeException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public final class CustomSSLContext {
    private CustomSSLContext() {
    }

    public static SSLContext getInstance() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            // A null SecureRandom lets the context use the platform default source of randomness.
            sslcontext.init(
                    CustomKeyManagerFactory.getInstance().getKeyManagers(),
                    CustomTrustManagerFactory.getInstance().getTrustManagers(),
                    null);
            return sslcontext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RunwayRuntimeException("Could not set up SSL Context from system parameters", e);
        }
    }

    /**
     * The protocols of the client sessions that the context still holds, such as "TLSv1.2".
     */
    public static Set<String> getAllProtocolsOfAllSessions(SSLContext sslContext) {
        // A TreeSet sorts and de-duplicates, so ten sessions all on TLSv1.2 yield the single entry
        // "TLSv1.2".
        Set<String> protocols = new TreeSet<>();
        SSLSessionContext sessionContext = sslContext.getClientSessionContext();
        for (byte[] sessionId : Collections.list(sessionContext.getIds())) {
            SSLSession session = sessionContext.getSession(sessionId);
            // A session can expire or be invalidated between listing its id and fetching it, in
            // which case getSession returns null.
            if (session != null) {
                protocols.add(session.getProtocol());
            }
        }
        return protocols;
    }
}
