/*
 * Base for serialized commands to another instance; the message ID is copied into the response,
 * and only this package can subclass it.
 */
package de.pelnovik.runway.client.manager.singleinstance;

import java.io.Serializable;

public abstract class SingleInstanceCommand implements SingleInstanceMessage, Serializable {
    private static final long serialVersionUID = 1L;
    private final String messageId;

    SingleInstanceCommand(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
