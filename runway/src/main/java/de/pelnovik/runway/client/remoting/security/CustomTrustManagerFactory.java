/*
 * Supplies a PKIX trust manager factory that relies on the JDK's default trust-store lookup, which
 * honours the javax.net.ssl.trustStore* system properties. Each call builds a fresh factory, so
 * property changes apply to the next call. The same factory is used to count the trusted issuers.
 */
package de.pelnovik.runway.client.remoting.security;

import de.pelnovik.runway.model.RunwayRuntimeException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CustomTrustManagerFactory {
    private CustomTrustManagerFactory() {

    }

    public static TrustManagerFactory getInstance() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
            // No "real" KeyStore, would have the affect of CA certs only
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new RunwayRuntimeException("Could not set up SSL TrustManager from system parameters", e);
        }
    }

    public static int getNumberOfTrustedCerts() {
        return findX509TrustManager().getAcceptedIssuers().length;
    }

    private static X509TrustManager findX509TrustManager() {
        // The first X509TrustManager is used, and its absence raises an exception rather than a
        // count of zero.
        return Arrays.stream(getInstance().getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .map(X509TrustManager.class::cast)
                .findFirst()
                .orElseThrow(() -> new RunwayRuntimeException("Could not find X509 TrustManager"));
    }
}
