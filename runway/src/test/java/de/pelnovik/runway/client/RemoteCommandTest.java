/*
 * Checks commands sent to an app through its rnwy URL with a command query, and the --qftest
 * program argument. The tests share one server and depend on their @Order: the first runs before
 * any app is up, the second starts the app that receives the command, and the third starts a
 * second process, found at index 1 of the process list. Results are read from the app's stdout and
 * stderr log files, polled with await.
 */
package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.stubs.StandInServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteCommandTest {

    /**
     * Started once in startServer and closed in stopAll.
     */
    private static final StandInServer SERVER = new StandInServer();

    @BeforeAll
    static void startServer() throws Exception {
        LauncherTestSupport.startFx();
        SERVER.start(0);
    }

    @AfterAll
    static void stopAll() {
        LauncherTestSupport.killStartedApps();
        SERVER.close();
    }

    /**
     * Reads the whole stdout log that the settings manager keeps for the process.
     */
    private static String stdOut(RunwayProcess process) {
        return LauncherTestSupport.read(RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(process).toPath());
    }

    @Test
    @Order(1)
    void commandForAnAppThatIsNotRunningEndsInTheJobsError() throws Exception {
        // No app of this server runs yet, so the command has no receiver.
        RunningRunwayAppManager.INSTANCE.startWebApp(List.of(SERVER.rnwyUrl() + "?command=hello"), false);

        // The failure message names the base URL, not the rnwy URL that was started.
        assertEquals(Translator.translate("runway.msg.No_running_applications_with_baseUrl", SERVER.baseUrl()), LauncherTestSupport.awaitFailureInJobPane());
    }

    @Test
    @Order(2)
    void commandReachesTheRunningAppWithItsArguments() throws Exception {
        assertNull(LauncherTestSupport.start(SERVER.baseUrl()));
        RunwayProcess process = RunningRunwayAppManager.INSTANCE.getProcessesForApp(SERVER.baseUrl()).get(0);
        // Waits until the app logs that its listener is up, since a command sent earlier could
        // find no listener.
        await(() -> stdOut(process).contains("listener registered"), 30);

        // as typed into Start by URL
        RunningRunwayAppManager.INSTANCE.startWebApp(List.of(SERVER.rnwyUrl() + "?command=hello&who=me"), false);

        // The app logs the command name followed by its other query parameters as a map.
        assertTrue(await(() -> stdOut(process).contains("COMMAND hello {who=me}"), 60));
    }

    @Test
    @Order(3)
    void qfTestFolderGivesStartedAppsTheAgent() throws Exception {
        // A folder that does not exist is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Runway.checkProgramArguments(new String[]{"--qftest=" + SERVER.folder().resolve("missing")}, true));

        Path qfTestDir = StandInServer.qfTestDir();
        // Accepted for an existing folder; it affects apps started after it.
        Runway.checkProgramArguments(new String[]{"--qftest=" + qfTestDir}, true);
        assertNull(LauncherTestSupport.start(SERVER.baseUrl()));

        // Index 1, because the app started in the earlier test is still the first process.
        RunwayProcess process = RunningRunwayAppManager.INSTANCE.getProcessesForApp(SERVER.baseUrl()).get(1);
        assertTrue(await(() -> stdOut(process).contains("listener registered"), 30));
        // The JVM prints this line to stderr when it picks up JAVA_TOOL_OPTIONS, so the agent path
        // inside the folder proves the option reached the started app.
        assertTrue(LauncherTestSupport.read(RunwaySettingsManager.INSTANCE.getStdErrLoggingFile(process.getLoggingUuid(), process.getRunwayApp()).toPath())
                .contains("Picked up JAVA_TOOL_OPTIONS: -javaagent:\"" + qfTestDir.resolve("misc/qfconnect.jar")));
    }
}
