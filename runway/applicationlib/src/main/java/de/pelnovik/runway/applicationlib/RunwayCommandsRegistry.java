package de.pelnovik.runway.applicationlib;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A fabric and registry for {@link RunwayCommandEventListener} as JMX listener.
 *
 * @see RunwayCommandsMBean
 */
public class RunwayCommandsRegistry {

    private static final Logger LOGGER = LogManager.getLogger(RunwayCommandsRegistry.class);

    /**
     * Set only by getMBean after a successful registration; stays null otherwise.
     */
    private static RunwayCommands runwayCommandsImpl = null;

    public static final String PROPERTY_RMI_PORT = "RUNWAY_RMI_PORT";

    /**
     * The RMI port to be used for the Runway JMX server.
     */
    private static int runwayRmiPort = -1;

    /**
     * Built once from the port in effect at that time; later port changes do not affect it.
     */
    private static JMXServiceURL jmxServiceURL = null;

    private RunwayCommandsRegistry() {
        // private constructor to prevent instantiation
    }

    /**
     * Adds a new listener to the running JVM. The listener is wrapped as MBean and the MBean is registered at the platform
     * specific MBean server. If the MBean has already been added, then nothing happens.
     *
     * @param listener The listener to be added
     * @throws RunwayJmxConnectionException If the mbean could not be registered
     */
    public static void addListener(RunwayCommandEventListener listener) throws RunwayJmxConnectionException {
        RunwayCommandsRegistry.getMBean().addListener(listener);
    }

    /**
     * Deletes a listener from the list
     * and evaluates only the JVM local MBean Server.
     *
     * @param listener The listener to be deleted
     * @throws RunwayJmxConnectionException If the listener could not be removed
     */
    public static void deleteListener(RunwayCommandEventListener listener) throws RunwayJmxConnectionException {
        RunwayCommandsRegistry.getMBean().deleteListener(listener);
    }

    /**
     * Opens and closes a loopback socket on the port so an occupied port fails early with a clear
     * message, before the registry tries to bind it.
     */
    public static void assertPortNotOccupied(final int port) throws RunwayJmxConnectionException {
        try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            serverSocket.setReuseAddress(true);
        } catch (IOException e) {
            LOGGER.atError().log("The Runway RMI port '{}' is already occupied. The RMI server was not launched.", port);
            throw new RunwayJmxConnectionException("The Runway RMI port '" + port + "' is already occupied. The RMI server was not launched.", e);
        }
    }

    /**
     * Makes a real authenticated client connection and closes it; any IOException becomes a
     * RunwayJmxConnectionException.
     */
    public static void assertJmxServerAccessible() throws RunwayJmxConnectionException {
        try {
            JMXConnector jmxConnector = JMXConnectorFactory.connect(getJmxServiceUrl(), RunwayCommandsMBean.ENVIRONMENT_FOR_CONNECTION);
            if (jmxConnector != null) {
                jmxConnector.close();
            }
        } catch (IOException e) {
            LOGGER.atError().withThrowable(e).log("Could not connect to JMX Server.");
            throw new RunwayJmxConnectionException("Could not connect to JMX Server.", e);
        }
    }

    /**
     * Assert if te JMX server is started (actually the HotSpotDiagonstic MBean is registered at the platform mbean server.
     *
     * @param mBeanServer The platform specific {@link javax.management.MBeanServer}
     */
    private static void assertJmxServerRunning(MBeanServer mBeanServer) throws RunwayJmxConnectionException {
        try {
            ObjectName queryName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
            if (!mBeanServer.isRegistered(queryName)) {
                throw new RunwayJmxConnectionException("The HotSpotDiagnostic is not running -> No JMX is available.");
            }
        } catch (MalformedObjectNameException e) {
            LOGGER.atError().withThrowable(e).log("Could not evaluate, if the JMX Server has been launched already.");
            throw new RunwayJmxConnectionException("Could not evaluate, if the JMX Server has been launched already.", e);
        }
    }

    /**
     * Every failure here, including the exceptions thrown inside the try, is only logged, so
     * getMBean still returns.
     */
    private static void assertRunwayCommandOverJmxAccessible() {
        try (JMXConnector jmxConnector = JMXConnectorFactory.connect(getJmxServiceUrl(), RunwayCommandsMBean.ENVIRONMENT_FOR_CONNECTION)) {
            MBeanServerConnection mbsc = jmxConnector.getMBeanServerConnection();
            ObjectName objectName = new ObjectName(RunwayCommandsMBean.OBJECT_NAME);
            // Lists all MBean names at debug level to show what is registered when the lookup
            // below fails.
            String allObjectNames = mbsc.queryNames(null, null).stream().map(ObjectName::getCanonicalName).collect(Collectors.joining(", "));
            LOGGER.atDebug().log("All registered MBeans: {}", allObjectNames);
            if (!mbsc.isRegistered(objectName)) {
                throw new RunwayJmxConnectionException("The RunwayCommandsMBean is not registered on the JMX Server. " +
                        "The registered object names are " + allObjectNames + ".");
            }
            MBeanInfo mBeanInfo = mbsc.getMBeanInfo(objectName);
            if (mBeanInfo == null) {
                throw new RunwayJmxConnectionException("The RunwayCommandsMBean info is not available the JMX Server.");
            }
            if (Arrays.stream(mBeanInfo.getOperations())
                    .noneMatch(x -> x.getName().equals(RunwayCommandsMBean.OPERATION_NAME))) {
                throw new RunwayJmxConnectionException("No method RunwayCommandsMBean.executeCommand() is not available the JMX Server.");
            }
        } catch (Exception e) {
            LOGGER.atError().withThrowable(e).log("Could not find runway command as MBean on JMX Server.");
        }
    }

    private static JMXServiceURL getJmxServiceUrl() throws RunwayJmxConnectionException {
        if (jmxServiceURL != null) return jmxServiceURL;
        int port = RunwayCommandsRegistry.getRunwayRmiPort();
        String serviceUrlAsString = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
        try {
            jmxServiceURL = new JMXServiceURL(serviceUrlAsString);
        } catch (MalformedURLException e) {
            throw new RunwayJmxConnectionException("The JMX Service URL '" + serviceUrlAsString + "' is invalid", e);
        }
        return jmxServiceURL;
    }

    /**
     * If it was not evaluated before, then it evaluates the runway rmi port
     * from the system properties and environment variables.
     *
     * @throws RunwayJmxConnectionException If the runway rmi port could not be evaluated properly
     */
    private static int getRunwayRmiPort() throws RunwayJmxConnectionException {
        // -1 marks the port as unresolved; zero or negative values are looked up again.
        if (RunwayCommandsRegistry.runwayRmiPort > 0) return RunwayCommandsRegistry.runwayRmiPort;
        String runwayRmiPort = System.getProperty(PROPERTY_RMI_PORT);
        if (runwayRmiPort == null || runwayRmiPort.isEmpty()) {
            runwayRmiPort = System.getenv(PROPERTY_RMI_PORT);
        }
        if (runwayRmiPort == null || runwayRmiPort.isEmpty()) {
            // default value
            runwayRmiPort = String.valueOf(RunwayCommandsMBean.DEVELOPMENT_JMX_PORT);
        }
        runwayRmiPort = runwayRmiPort.trim();
        try {
            return Integer.parseInt(runwayRmiPort);
        } catch (NumberFormatException e) {
            LOGGER.atError().withThrowable(e).log(
                    "The Runway RMI port '{}' is not a number. Please specify it properly by the system property {}", runwayRmiPort, PROPERTY_RMI_PORT);
            throw new RunwayJmxConnectionException("The Runway RMI port '" + runwayRmiPort + "' is not a number. " +
                    "Please specify it properly by the system property " + PROPERTY_RMI_PORT, e);
        }
    }

    /**
     * Starts the JMX infrastructure.
     * It starts the RMI Server and adds the {@link javax.management.remote.JMXConnectorServer} to the platform
     * specific {@link javax.management.MBeanServer}. A second invocation of this method will lead to an exception.
     *
     * @throws RunwayJmxConnectionException If the jmx server could not be prepared to start
     */
    private static void raiseJmxServer(MBeanServer mBeanServer) throws RunwayJmxConnectionException {
        RunwayCommandsRegistry.runwayRmiPort = getRunwayRmiPort();
        assertPortNotOccupied(runwayRmiPort);
        try {
            // The null client factory means default client sockets; the server side uses the
            // loopback factory.
            LocateRegistry.createRegistry(
                    RunwayCommandsRegistry.runwayRmiPort,
                    null,
                    new RealLocalRMIServerSocketFactory());

            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            JMXServiceURL url = RunwayCommandsRegistry.getJmxServiceUrl();
            // Map.of rejects null values and duplicate keys. The server socket factory keeps the
            // connector's own exported objects on loopback as well.
            Map<String, Object> environment = Map.of(
                    "jmx.remote.credentials", RunwayCommandsMBean.CREDENTIALS,
                    JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) RunwayCommandsRegistry::authenticate,
                    "jmx.remote.rmi.server.socket.factory", new RealLocalRMIServerSocketFactory(),
                    "jmx.remote.rmi.client.socket.factory", new RealLocalRMIClientSocketFactory()
            );
            JMXConnectorServer svr = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, mbs);
            svr.start();

        } catch (Exception e) {
            LOGGER.atError().withThrowable(e).log("The RMI server could not be launched on port {}.", runwayRmiPort);
        }
        // Assert if JMX is available by connecting to it
        assertJmxServerRunning(mBeanServer);
        assertJmxServerAccessible();
    }

    /**
     * Accepts only a String[] with the same length as CREDENTIALS. Because CREDENTIALS has two
     * entries, the length check makes indexes 0 and 1 safe. MessageDigest.isEqual compares the
     * bytes in time that does not depend on where they differ. Any mismatch throws
     * SecurityException, which rejects the connection.
     */
    private static Subject authenticate(Object credentials) {
        if (!(credentials instanceof String[])) {
            throw new SecurityException("Authentication failed.");
        }
        String[] given = (String[]) credentials;
        String[] expected = RunwayCommandsMBean.CREDENTIALS;
        if (given.length != expected.length || given[0] == null || given[1] == null
                || !MessageDigest.isEqual(given[0].getBytes(StandardCharsets.UTF_8), expected[0].getBytes(StandardCharsets.UTF_8))
                || !MessageDigest.isEqual(given[1].getBytes(StandardCharsets.UTF_8), expected[1].getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityException("Authentication failed.");
        }
        // Read-only subject whose only principal is the user name, with no credentials attached.
        return new Subject(true, Collections.singleton(new JMXPrincipal(given[0])),
                Collections.emptySet(), Collections.emptySet());
    }

    /**
     * Returns the {@link RunwayCommands} MBean implementation.
     * If it is not existent, then it creates one and adds it to the platform mbean server.
     *
     * @return the {@link RunwayCommands} MBean implementation as JMX bean.
     * @throws RunwayJmxConnectionException If the mbean could not be evaluated
     */
    private static RunwayCommands getMBean() throws RunwayJmxConnectionException {
        if (RunwayCommandsRegistry.runwayCommandsImpl != null) return RunwayCommandsRegistry.runwayCommandsImpl;
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // raise ONLY if the mean bean has not been registered yet.
        RunwayCommandsRegistry.raiseJmxServer(mBeanServer);
        try {
            RunwayCommands mBeanImpl = new RunwayCommands();
            ObjectName objectName = new ObjectName(RunwayCommandsMBean.OBJECT_NAME);
            // registerMBean throws if the name is already taken; the exception is logged and
            // rethrown below.
            mBeanServer.registerMBean(mBeanImpl, objectName);
            RunwayCommandsRegistry.runwayCommandsImpl = mBeanImpl;
        } catch (Exception e) {
            LOGGER.atError().withThrowable(e).log("The RunwayCommandsMBean cannot be registered to JMX");
            throw new RunwayJmxConnectionException("The RunwayCommandsMBean cannot be registered to JMX", e);
        }
        assertRunwayCommandOverJmxAccessible();
        return RunwayCommandsRegistry.runwayCommandsImpl;
    }
}
