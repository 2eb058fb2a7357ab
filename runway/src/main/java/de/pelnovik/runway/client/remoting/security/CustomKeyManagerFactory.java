/*
 * Builds a key manager factory from the standard javax.net.ssl.keyStore* system properties and
 * counts the key entries in that same store. Both public methods go through getKeyStoreBuilder,
 * which reads the properties anew on every call. Changing them, for example through
 * CustomSSLSystemProperties.apply, therefore takes effect on the next call with no cached state to
 * reset.
 */
package de.pelnovik.runway.client.remoting.security;

import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;

public final class CustomKeyManagerFactory {
    private static final String NONE = "NONE";

    private CustomKeyManagerFactory() {

    }

    public static KeyManagerFactory getInstance() {
        try {
            // The "NewSunX509" algorithm is used because it accepts KeyStoreBuilderParameters, so
            // the store is loaded through the builder. The plain SunX509 factory only takes a
            // loaded KeyStore and a password.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("NewSunX509");
            KeyStoreBuilderParameters parameters = new KeyStoreBuilderParameters(getKeyStoreBuilder());
            keyManagerFactory.init(parameters);
            return keyManagerFactory;
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            throw new RunwayRuntimeException("Could not set up SSL KeyManager from system parameters", e);
        }
    }

    private static KeyStore.Builder getKeyStoreBuilder() {
        String defaultKeyStore = System.getProperty("javax.net.ssl.keyStore", "");
        String defaultKeyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
        String defaultKeyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
        String defaultKeyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", "");
        KeyStore.ProtectionParameter protection;
        // Protection is chosen in this order: an explicit password wins. Otherwise, if a store
        // file is named and a callback handler is registered, the handler is asked for the
        // password. Otherwise a null password is used. Example: keyStore=/certs/me.p12, no
        // password and a registered handler gives callback protection.
        if (!defaultKeyStorePassword.isEmpty()) {
            protection = new KeyStore.PasswordProtection(defaultKeyStorePassword.toCharArray());
        } else if (!defaultKeyStore.isEmpty() && SecurityCallbackHandlerHolder.getInstance() != null) {
            protection = new KeyStore.CallbackHandlerProtection(SecurityCallbackHandlerHolder.getInstance());
        } else {
            protection = new KeyStore.PasswordProtection(null);
        }

        Provider provider = null;
        if (!defaultKeyStoreProvider.isEmpty()) {
            provider = Security.getProvider(defaultKeyStoreProvider);
        }

        // Without a file the builder loads the store by type and provider alone, which suits
        // stores such as Windows-MY that are not read from a file.
        if (defaultKeyStore.isEmpty() || NONE.equals(defaultKeyStore)) {
            // means: No KeyStore, just take the default one
            return KeyStore.Builder.newInstance(defaultKeyStoreType, provider, protection);
        } else {
            return KeyStore.Builder.newInstance(defaultKeyStoreType, provider, new File(defaultKeyStore), protection);
        }
    }

    public static int getNumberOfKeyAliases() {
        try {
            // The store is loaded again on every call. A named file that does not exist makes the
            // builder factory throw IllegalArgumentException, which is why that exception is
            // caught too.
            KeyStore keyStore = getKeyStoreBuilder().getKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            int result = 0;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only key entries count, so trusted-certificate entries in the same store are
                // skipped.
                if (keyStore.isKeyEntry(alias)) {
                    result++;
                }
            }
            return result;
        } catch (KeyStoreException | IllegalArgumentException e) {
            throw new RunwayRuntimeException("Could not open key store", e);
        }

    }
}
