/*
 * Ensures that each user runs a single instance. A new process first tries to hand its
 * command-line arguments to an already running instance over a loopback socket, and only opens its
 * own listener if that fails. The listening port is shared through a properties file keyed per
 * user, and a random secret kept in the user's preferences must come with every command. A
 * background thread accepts one serialized StartAppCommand per connection, filters which classes
 * may be deserialized, checks the user and the secret, starts the web app and answers with a
 * StartAppResponse. tryToStartOnFirstInstance is the entry point, and closeSocket ends the
 * listener thread.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.manager.singleinstance.SingleInstanceConnectionSocket;
import de.pelnovik.runway.client.manager.singleinstance.StartAppCommand;
import de.pelnovik.runway.client.manager.singleinstance.StartAppResponse;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.helper.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.application.Platform;

public class SingleInstanceManager implements AbstractManager<SingleInstanceManager> {
    public static final SingleInstanceManager INSTANCE = new SingleInstanceManager();
    /**
     * Prefix of the per-user keys in the shared port file; user name u1 listening on port 51234 is
     * stored as USER_u1=51234, so one file can hold the ports of several users.
     */
    private static final String KEY_USER_PREFIX = "USER_";
    /**
     * Kept in the user's own preferences, which other users cannot read, unlike the port file; a
     * command must carry it to be accepted.
     */
    private static final String KEY_SECRET = "singleInstanceSecret";
    /**
     * The sending instance reads the same node to attach the secret to its command.
     */
    private final Preferences userPreferences = Preferences.userRoot().node("/de/pelnovik/runway");
    /**
     * Set only in initSingleInstanceService; every incoming command is compared against it.
     */
    private String secret;
    /**
     * Classes directly in java.lang, java.util and the singleinstance message package are
     * accepted, and the trailing !* rejects every other class before it is instantiated.
     */
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;de.pelnovik.runway.client.manager.singleinstance.*;!*");
    /**
     * Stays null until the service starts; once set it blocks a second start, and the listener
     * loop runs while it is open.
     */
    private ServerSocket receivingSocket;

    private SingleInstanceManager() {

    }

    /**
     * Closing makes the blocked accept fail, and the worker loop's isClosed check then ends the
     * listener thread.
     */
    public void closeSocket() {
        if (receivingSocket == null) {
            return;
        }
        try {
            receivingSocket.close();
        } catch (IOException e) {
            logger().atWarn().withThrowable(e).log("An error occurred, while trying to close single instance socket.");
        }
    }

    private void initSingleInstanceService() {
        if (receivingSocket != null) {
            return;
        }
        try {
            // The existing file is loaded first, so the entries of other users survive when it is
            // written back.
            Properties properties = loadSingleInstanceProperties();
            secret = UUID.randomUUID().toString();
            // The secret is stored and flushed before the port is published, so a second instance
            // that finds the port can also read the matching secret.
            userPreferences.put(KEY_SECRET, secret);
            userPreferences.flush();
            // Port 0 lets the system pick a free port, with a backlog of 10, bound to loopback so
            // only local processes can connect.
            receivingSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            properties.put(KEY_USER_PREFIX + RunwaySettingsManager.INSTANCE.resolveUserName(), "" + receivingSocket.getLocalPort());
            saveSingleInstanceProperties(properties);

            // Accept the incoming messages
            Thread instanceListenerThread = new Thread(this::singleInstanceServiceWorker);
            instanceListenerThread.setName("PELNOVIK Runway - Single Instance Socket Listener");
            instanceListenerThread.start();
        } catch (Exception e) {
            // Failures are only logged; the process then keeps running without a listener.
            logger().atError().withThrowable(e).log("Could not establish single instance service (opening a server port)");
        }
    }

    private void singleInstanceServiceWorker() {

        // The thread listens for new commands until the receiving socket is closed
        int localPort = receivingSocket.getLocalPort();
        logger().atInfo().log("Starting single instance service on port {}", localPort);

        // Each pass serves one connection carrying one message, and the loop goes on after any
        // failure until the socket is closed.
        while (!receivingSocket.isClosed()) {
            try (Socket client = receivingSocket.accept();
                 ObjectInputStream ois = new ObjectInputStream(client.getInputStream());
                 ObjectOutputStream oos = new ObjectOutputStream(client.getOutputStream())) {
                // The filter is set before readObject, so the classes in the message are checked
                // against MESSAGE_FILTER while it is read.
                ois.setObjectInputFilter(MESSAGE_FILTER);
                Object messageObject = ois.readObject();
                if (messageObject instanceof StartAppCommand) {
                    StartAppCommand startAppCommand = (StartAppCommand) messageObject;
                    StartAppResponse startAppResponse = processIncomingCommand(startAppCommand);
                    // The reply goes back on the same connection, where the sender reads it as its
                    // StartAppResponse.
                    oos.writeObject(startAppResponse);
                } else {
                    logger().atWarn().log("Could not work with message objects of type '{}'", messageObject::getClass);
                    // Message types other than StartAppCommand get a plain text reply instead of a
                    // serialized object.
                    oos.writeChars("Could not work with message objects of type '" + messageObject.getClass() + "'");
                }
            } catch (Exception e) {
                // Also reached when accept fails after closeSocket; the loop condition then ends
                // the thread.
                logger().atDebug().withThrowable(e)
                        .log("Incoming message does not seem to be a runway message (receiving PID={})", () -> ProcessHandle.current().pid());
            }
        }

        logger().atWarn().log("Single instance service on port {} stopped", () -> localPort);
    }

    private StartAppResponse processIncomingCommand(StartAppCommand startCommandMessage) {
        // Both the user name and the secret must match; otherwise the answer is started=false and
        // nothing is launched.
        if (!RunwaySettingsManager.INSTANCE.resolveUserName().equals(startCommandMessage.getUsername()) || !secret.equals(startCommandMessage.getSecret())) {
            return new StartAppResponse(startCommandMessage, false);
        }
        // The forwarded arguments go through Runway.checkProgramArguments and then to
        // RunningRunwayAppManager.
        List<String> programArguments = Runway.checkProgramArguments(startCommandMessage.getUnnamedParameters().toArray(new String[0]), true);
        logger().atInfo().log("Incoming new runway command {}", () -> String.join(" ", programArguments));
        RunningRunwayAppManager.INSTANCE.startWebApp(programArguments, false);
        try {
            // The window is raised later, on the JavaFX application thread.
            Platform.runLater(RunwayUi::bringToFront);
        } catch (IllegalStateException e) {
            // JavaFX is not started yet, so there is no window to bring to front; the app is started all the same
        }
        return new StartAppResponse(startCommandMessage, true);
    }

    private void saveSingleInstanceProperties(Properties properties) {
        File singleInstancePortFile = RunwaySettingsManager.INSTANCE.getSingleInstancePortFile();
        // Failures are logged, and the port then stays unpublished.
        try (FileOutputStream fileOutputStream = FileHelper.lockAndOpenToWrite(singleInstancePortFile)) {
            properties.store(fileOutputStream, "This is a properties file, containing the port numbers of the single instance connections per user.");
        } catch (IOException e) {
            logger().atError().withThrowable(e).log("Could not save single instance communication port file.");
        }
    }

    private Properties loadSingleInstanceProperties() {
        Properties properties = new Properties();
        // A missing or unreadable file leaves the properties empty, which
        // pushCommandsToFirstInstance treats as no running instance.
        try (FileInputStream fileInputStream = new FileInputStream(RunwaySettingsManager.INSTANCE.getSingleInstancePortFile())) {
            properties.load(fileInputStream);
        } catch (IOException e) {
            logger().warn("Could not load single instance communication port file. This is OK for the first execution.", e);
        }
        return properties;
    }

    private boolean pushCommandsToFirstInstance(List<String> commandLineArgs) {
        Properties singleInstancePorts = loadSingleInstanceProperties();
        // Same key that initSingleInstanceService writes: the USER_ prefix plus the user name.
        String portForCommunication = (String) singleInstancePorts.get(KEY_USER_PREFIX + RunwaySettingsManager.INSTANCE.resolveUserName());
        int singleInstaceCommunicationPort = -1;
        if (portForCommunication == null || StringHelper.isEmpty(portForCommunication)) {
            logger().atInfo().log("There is no single instance communication port available for user '{}'", RunwaySettingsManager.INSTANCE::resolveUserName);
            return false;
        }

        try {
            singleInstaceCommunicationPort = Integer.parseInt(portForCommunication);
        } catch (NumberFormatException e) {
            logger().atError().withThrowable(e)
                    .log("Could not understand port number {}  as single instance port of user {}", () -> portForCommunication, RunwaySettingsManager.INSTANCE::resolveUserName);
        }

        // A stored port of 0 means there is no usable listener, so this process becomes the first
        // instance.
        if (singleInstaceCommunicationPort == 0) {
            return false;
        }

        try (SingleInstanceConnectionSocket connection = new SingleInstanceConnectionSocket(singleInstaceCommunicationPort)) {
            // The secret comes from the user's preferences, or an empty string when none is
            // stored; a fresh UUID is passed along with the command.
            StartAppResponse startAppResponse = connection.sendMessage(new StartAppCommand(UUID.randomUUID().toString(), RunwaySettingsManager.INSTANCE.resolveUserName(), userPreferences.get(KEY_SECRET, ""), commandLineArgs), StartAppResponse.class);
            // Only if we got a message, we have not connected to some dead socket, we can reliably report success
            if (startAppResponse != null) {
                logger().atInfo()
                        .log("Pushed message to first instance listening on port {}", connection::getRemotePort);
                // A reachable instance that rejects the command, for example because of an older
                // secret, yields false, and the caller then starts its own service.
                return startAppResponse.isStarted();
            }
        } catch (Exception e) {
            logger().atInfo().log("Could not communicate with single instance socket on port '{}', assuming that the other instance is not there any more ({}).", () -> portForCommunication, e::getMessage);
        }
        return false;
    }

    /**
     * Returns true when the running instance accepted the arguments, so the caller can stop. On
     * false this process has started listening itself, unless an exception escaped the push
     * attempt, in which case no service is started.
     */
    public boolean tryToStartOnFirstInstance(List<String> commandLineArgs) {
        try {
            if (pushCommandsToFirstInstance(commandLineArgs)) {
                // Successfully started on remote instance
                return true;
            } else {
                // Could not start remotely, so we must establish the single instance service here
                initSingleInstanceService();
                return false;
            }

        } catch (Exception e) {
            logger().atInfo().withThrowable(e).log("Could not connect to first instance, assuming, we are first.");
            return false;
        }
    }

    @Override
    public Class<SingleInstanceManager> managerClass() {
        // The class itself is returned as this manager's class.
        return SingleInstanceManager.class;
    }
}
