package de.pelnovik.runway.client.remoting.security;

import de.pelnovik.runway.model.RunwayRuntimeException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class CustomSSLContext {
    private CustomSSLContext() {
    }

    /**
     * Each call builds a new TLSv1.2 context from the current system properties. Passing null for
     * SecureRandom selects the default source.
     */
    public static SSLContext getInstance() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(
                    CustomKeyManagerFactory.getInstance().getKeyManagers(),
                    CustomTrustManagerFactory.getInstance().getTrustManagers(),
                    null);
            return sslcontext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RunwayRuntimeException("Could not set up SSL Context from system parameters", e);
        }
    }
}
