/*
 * Command asking another instance to start an app, carrying a username, a secret and the unnamed
 * parameters.
 */
package de.pelnovik.runway.client.manager.singleinstance;

import java.io.Serializable;
import java.util.List;

public class StartAppCommand extends SingleInstanceCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> unnamedParameters;
    private final String username;
    private final String secret;

    public StartAppCommand(String messageId, String username, String secret, List<String> unnamedParameters) {
        super(messageId);
        this.username = username;
        this.secret = secret;
        // The list is stored as passed, without a copy, so later changes by the caller show
        // through until serialization.
        this.unnamedParameters = unnamedParameters;
    }

    public List<String> getUnnamedParameters() {
        return unnamedParameters;
    }

    public String getUsername() {
        return username;
    }

    public String getSecret() {
        return secret;
    }
}
