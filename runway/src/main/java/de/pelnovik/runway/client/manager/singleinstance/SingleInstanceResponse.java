/*
 * Base of replies to commands; the constructor copies the command's message ID so a reply can be
 * matched to its request.
 */
package de.pelnovik.runway.client.manager.singleinstance;

import java.io.Serializable;

public abstract class SingleInstanceResponse implements SingleInstanceMessage, Serializable {
    private static final long serialVersionUID = 1L;
    private final String messageId;

    SingleInstanceResponse(SingleInstanceCommand command) {
        this.messageId = command.getMessageId();
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
