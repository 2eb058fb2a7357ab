/*
 * Reply to a StartAppCommand, carrying the command's message ID and whether the other instance
 * reported the app as started.
 */
package de.pelnovik.runway.client.manager.singleinstance;

import java.io.Serializable;

public class StartAppResponse extends SingleInstanceResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean started;

    public StartAppResponse(StartAppCommand startAppCommand, boolean started) {
        super(startAppCommand);
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }

}
