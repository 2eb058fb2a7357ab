/*
 * Tests the command registry end to end over JMX. The first test picks a free port and sets it as
 * the registry's RMI port property. It then adds a listener that records what it receives,
 * connects with a plain JMX client and invokes the command operation, checking both the answer and
 * the recorded map. The second test starts NameTakenApp in a separate JVM, where the MBean name is
 * already taken when the listener is added, and reads the exception name that the child prints.
 */
package de.pelnovik.runway.applicationlib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

class RunwayCommandsRegistryTest {

    /**
     * An app that has the command MBean's name taken already adds a listener and prints what happened.
     */
    static class NameTakenApp {
        /**
         * Registering a RunwayCommands MBean under the shared object name first leaves that name
         * taken when addListener tries to use it. Standard output then carries only "added" or the
         * simple name of the thrown exception, and the parent compares that text.
         */
        public static void main(String[] args) throws Exception {
            ManagementFactory.getPlatformMBeanServer().registerMBean(new RunwayCommands(), new ObjectName(RunwayCommandsMBean.OBJECT_NAME));
            try {
                RunwayCommandsRegistry.addListener((command, arguments) -> null);
                System.out.print("added");
            } catch (Exception e) {
                System.out.print(e.getClass().getSimpleName());
            }
            // System.exit ends the child with code 0 on both paths, whatever threads are still
            // running, so the parent's waitFor returns.
            System.exit(0);
        }
    }

    @Test
    void listenerReceivesCommandSentOverJmxAndAnswers() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, and the socket is closed at once so
        // the registry can bind that port.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            port = serverSocket.getLocalPort();
        }
        // Set before the listener is added, since the JMX URL below expects the registry's
        // connector on this port.
        System.setProperty(RunwayCommandsRegistry.PROPERTY_RMI_PORT, String.valueOf(port));
        Map<String, String> received = new HashMap<>();
        // Runs when the JMX call arrives, and the string it returns is what invoke hands back to
        // the client, so sending "hello" gives "done hello".
        RunwayCommandsRegistry.addListener((command, arguments) -> {
            received.putAll(arguments);
            received.put("command", command);
            return "done " + command;
        });

        // sent the way the launcher's ExecuteRemoteCommandStep sends it
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        Object answer;
        try (JMXConnector connector = JMXConnectorFactory.connect(url, RunwayCommandsMBean.ENVIRONMENT_FOR_CONNECTION)) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            HashMap<String, String> arguments = new HashMap<>(Map.of("who", "me"));
            answer = connection.invoke(new ObjectName(RunwayCommandsMBean.OBJECT_NAME), RunwayCommandsMBean.OPERATION_NAME,
                    new Object[]{"hello", arguments}, RunwayCommandsMBean.PARAMETER_TYPES);
        }

        assertEquals("done hello", answer);
        assertEquals(Map.of("command", "hello", "who", "me"), received);
    }

    @Test
    void addingAListenerFailsWithTheRegistrysExceptionWhenTheNameIsTaken() throws Exception {
        int port;
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            port = serverSocket.getLocalPort();
        }
        // a JVM of its own, as the registry's state stays for the rest of the JVM
        Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-D" + RunwayCommandsRegistry.PROPERTY_RMI_PORT + "=" + port,
                "-cp", System.getProperty("jdk.module.path") + File.pathSeparator + System.getProperty("java.class.path"),
                NameTakenApp.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();

        // Reading to the end waits until the child closes its output, so the whole printed name is
        // compared before the exit code is checked.
        assertEquals("RunwayJmxConnectionException", new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, app.waitFor());
    }
}
