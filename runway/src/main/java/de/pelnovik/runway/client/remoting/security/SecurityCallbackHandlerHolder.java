/*
 * Holds one process-wide callback handler that can be registered only once and reads as null until
 * then.
 */
package de.pelnovik.runway.client.remoting.security;

import de.pelnovik.runway.model.RunwayRuntimeException;

import javax.security.auth.callback.CallbackHandler;

public final class SecurityCallbackHandlerHolder {
    private SecurityCallbackHandlerHolder() {
    }

    private static CallbackHandler instance;

    public static CallbackHandler getInstance() {
        return instance;
    }

    public static void setInstance(CallbackHandler callbackHandler) {
        // A second registration throws even for the same handler, but registering null leaves the
        // slot open for a later one.
        if (instance != null) {
            throw new RunwayRuntimeException("Security callback handler already registered");
        }
        instance = callbackHandler;
    }
}
