/*
 * Supplies RMI server sockets that listen only on the loopback interface.
 */
package de.pelnovik.runway.applicationlib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class RealLocalRMIServerSocketFactory implements RMIServerSocketFactory {
    public RealLocalRMIServerSocketFactory() {
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Asks for a backlog of 50 pending connections on the given port.
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }
}
