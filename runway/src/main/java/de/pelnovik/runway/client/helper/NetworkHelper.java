package de.pelnovik.runway.client.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class NetworkHelper {
    private NetworkHelper() {
    }

    /**
     * Probes the local system for an open port to bind to. Only considers ports >= 20000.
     * @return the first found open port or {@code -1} if there is no open port found.
     */
    public static int findOpenPort() {
        // Binds each port on loopback and closes it at once to test it. Another process may take
        // the port before the caller binds it.
        for (int port = 20000; port <= 65535; port++) {
            boolean portIsBlocked = false;
            try {
                ServerSocket serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
                serverSocket.close();
            } catch (IOException e) {
                //port is blocked, will try next one
                portIsBlocked = true;
            }
            if (!portIsBlocked) {
                //not blocked => connection was closed with success
                return port;
            }
        }
        return -1;
    }
}
