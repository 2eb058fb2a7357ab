/*
 * Client side of a loopback link to an instance already listening on a given port. A command is
 * serialized out, one object is read back through a class filter, and it is returned only if its
 * class is exactly the one the caller expects; every failure is logged and yields null. Because
 * closing a socket's stream closes the socket, each connection carries a single exchange.
 */
package de.pelnovik.runway.client.manager.singleinstance;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleInstanceConnectionSocket implements AutoCloseable {
    private static final Logger LOGGER = LogManager.getLogger(SingleInstanceConnectionSocket.class);
    /**
     * Accepts classes from java.lang, java.util and this package and rejects all others, so a
     * response can only be built from those types.
     */
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;de.pelnovik.runway.client.manager.singleinstance.*;!*");
    private final int remotePort;
    private final Socket clientSocket;

    public SingleInstanceConnectionSocket(int port) throws IOException {
        remotePort = port;
        // Connect to the first instance via the loopback interface
        clientSocket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Override
    public void close() throws Exception {
        clientSocket.close();
    }

    public <T extends SingleInstanceResponse> T sendMessage(SingleInstanceCommand singleInstanceCommand,
            Class<T> expectedResponseClass) {
        // The output stream is created first because its constructor writes the stream header,
        // while the ObjectInputStream constructor blocks until the peer's header arrives.
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(clientSocket.getOutputStream());
                ObjectInputStream objectInputStream = new ObjectInputStream(clientSocket.getInputStream());) {
            objectOutputStream.writeObject(singleInstanceCommand);
            objectInputStream.setObjectInputFilter(MESSAGE_FILTER);
            Object response = objectInputStream.readObject();
            if (response == null) {
                LOGGER.atError().log("The response of command '{}' was null", () -> singleInstanceCommand.getClass().getName());
                return null;
            } else if (!(response instanceof SingleInstanceResponse)) {
                LOGGER.atError().log("The response of command '" + singleInstanceCommand.getClass().getName()
                        + "' was not readable, as it was of class " + response.getClass().getName());
                return null;
            } else if (!expectedResponseClass.equals(response.getClass())) {
                LOGGER.atError()
                        .log("The response of command '" + singleInstanceCommand.getClass().getName()
                                + "' was not expected (" + expectedResponseClass.getName() + "). It was of class "
                                + response.getClass().getName());
                return null;
            }
            // The unchecked cast holds because the class was matched exactly above.
            return (T) response;
        } catch (IOException e) {
            LOGGER.atError().withThrowable(e).log("Could not read response of {}",
                    () -> singleInstanceCommand.getClass().getName());
        } catch (ClassNotFoundException e) {
            LOGGER.atError().withThrowable(e).log("Could not understand response of {}",
                    () -> singleInstanceCommand.getClass().getName());
        }
        return null;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
