/*
 * Answers JAAS password callbacks with a password taken from the supplier. CustomKeyManagerFactory
 * reaches it through SecurityCallbackHandlerHolder when a key-store file is named without a
 * password property.
 */
package de.pelnovik.runway.client.remoting.security;

import java.util.function.Supplier;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SecurityCallbackHandler implements CallbackHandler {
    private final Supplier<char[]> securityPasswordSupplier;

    public SecurityCallbackHandler(Supplier<char[]> securityPasswordSupplier) {
        this.securityPasswordSupplier = securityPasswordSupplier;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback) callback;
                // The supplier is asked once per callback, so the password is fetched only when a
                // store is actually opened.
                passwordCallback.setPassword(this.securityPasswordSupplier.get());
            } else {
                // Any other callback type aborts the whole call, and passwords already set on
                // earlier callbacks stay set.
                throw new UnsupportedCallbackException(callback, "Callback not yet supported by PELNOVIK");
            }
        }
    }
}
