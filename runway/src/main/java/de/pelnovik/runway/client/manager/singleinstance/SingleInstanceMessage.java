/*
 * Shared contract of commands and responses: each carries a message ID.
 */
package de.pelnovik.runway.client.manager.singleinstance;

import java.io.Serializable;

public interface SingleInstanceMessage extends Serializable {
    String getMessageId();

}
