// Stands in for the publisher's key material: loads the test key stores of stubs/keys (copied onto the
// class path by the server module's build) for journal signing and for the server's TLS.
package de.pelnovik.runway.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Names and password of the test key stores (made by stubs/keys/make-keys.sh). Every store and
 * every key in it uses {@link #PASSWORD}. None of them is a real secret.
 */
public final class StubKeys {

    /** Password of every store and key below. */
    public static final String PASSWORD = "runway-stubs";

    /** PKCS12, alias {@value #SIGNING_ALIAS}: the private key matching model's pelnovik2021.cert. */
    public static final String SIGNING_KEY_STORE = "signing-2021.p12";
    public static final String SIGNING_ALIAS = "pelnovik2021";
    /** PKCS12, alias "server": TLS key of the stand-in server (SAN localhost, 127.0.0.1). */
    public static final String SERVER_KEY_STORE = "server.p12";
    /** JKS holding only the server certificate: the launcher's custom trust store. */
    public static final String SERVER_TRUST_STORE = "server-truststore.jks";
    /** PKCS12, alias "client": TLS client key for the launcher's custom key store. */
    public static final String CLIENT_KEY_STORE = "client.p12";
    /** JKS holding only the client certificate: what the server accepts client certificates with. */
    public static final String CLIENT_TRUST_STORE = "client-truststore.jks";

    private static final String RESOURCE_DIR = "/de/pelnovik/runway/stubs/keys/";

    private StubKeys() {
    }

    /** Opens one of the stores above from the class path. */
    public static InputStream open(String name) throws IOException {
        InputStream in = StubKeys.class.getResourceAsStream(RESOURCE_DIR + name);
        if (in == null) {
            throw new IOException("Key store " + name + " not found on the class path under " + RESOURCE_DIR);
        }
        return in;
    }

    /** Copies one of the stores above to a file, e.g. to the launcher's security/truststore. */
    public static Path copyTo(String name, Path target) throws IOException {
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try (InputStream in = open(name)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Loads a store; the type is taken from the file name (.jks or .p12). */
    public static KeyStore load(String name) {
        try (InputStream in = open(name)) {
            KeyStore keyStore = KeyStore.getInstance(name.endsWith(".jks") ? "JKS" : "PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            return keyStore;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not load key store " + name, e);
        }
    }

    /** The key the stand-in signs journals and signed libraries with. */
    public static PrivateKey signingKey() {
        try {
            return (PrivateKey) load(SIGNING_KEY_STORE).getKey(SIGNING_ALIAS, PASSWORD.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not read the signing key", e);
        }
    }

    /**
     * TLS context of the server: its own key, and, if {@code trustClientStore}, trust in the client
     * certificate of {@link #CLIENT_TRUST_STORE}.
     */
    public static SSLContext serverSslContext(boolean trustClientStore) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(SERVER_KEY_STORE), PASSWORD.toCharArray());
            TrustManagerFactory tmf = null;
            if (trustClientStore) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(CLIENT_TRUST_STORE));
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up the server's TLS", e);
        }
    }
}
