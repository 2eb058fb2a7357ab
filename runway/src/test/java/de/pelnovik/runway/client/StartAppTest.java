package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.await;
import static de.pelnovik.runway.client.LauncherTestSupport.dataRoot;
import static de.pelnovik.runway.client.LauncherTestSupport.installedApp;
import static de.pelnovik.runway.client.LauncherTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.stubs.SampleAppPublisher;
import de.pelnovik.runway.stubs.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAppTest {

    private static final StandInServer SERVER = new StandInServer();
    private static String baseUrl;

    @BeforeAll
    static void startServer() throws Exception {
        LauncherTestSupport.startFx();
        // Port 0 binds a free loopback port; start also publishes the sample app, so baseUrl is
        // the journal's base URL that the later process counts are keyed by.
        SERVER.start(0);
        baseUrl = SERVER.baseUrl();
    }

    @AfterAll
    static void stopAll() {
        LauncherTestSupport.killStartedApps();
        SERVER.close();
    }

    private static List<RunwayProcess> processes(String baseUrl) {
        return RunningRunwayAppManager.INSTANCE.getProcessesForApp(baseUrl);
    }

    /**
     * Maps every regular file under runtimes and libcache to its modification time; equal maps
     * before and after a start show no cached file was added, removed or rewritten. The checked
     * exception is wrapped because the toMap lambda cannot throw it.
     */
    private static Map<Path, FileTime> cachedFiles() throws Exception {
        try (Stream<Path> files = Stream.concat(Files.walk(dataRoot().resolve("runtimes")), Files.walk(dataRoot().resolve("libcache")))) {
            return files.filter(Files::isRegularFile).collect(Collectors.toMap(file -> file, file -> {
                try {
                    return Files.getLastModifiedTime(file);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @Test
    @Order(1)
    void startByUrlFetchesRuntimeAndLibrariesAndStartsTheApp() throws Exception {
        assertNull(start(baseUrl));

        RunwayApp app = installedApp(baseUrl);
        assertNotNull(app);
        RunwayProcess process = processes(baseUrl).get(0);
        assertTrue(process.isAlive());
        assertTrue(Files.isExecutable(RunwaySettingsManager.INSTANCE.composeRuntimeExecutableFile(app.getRuntimes().get(0), "java").toPath()));
        assertEquals(5, cachedFiles().keySet().stream().filter(file -> file.startsWith(dataRoot().resolve("libcache"))).count());
        Path marker = RunwaySettingsManager.INSTANCE.composeNativePath(app).toPath().resolve(SampleAppPublisher.MARKER_FILE_NAME);
        assertTrue(await(() -> Files.exists(marker), 30));
        assertTrue(await(() -> LauncherTestSupport.read(RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(process).toPath()).contains("listener registered"), 30));
        assertTrue(LauncherTestSupport.read(marker).contains("runway.sample.vmparam=" + SampleAppPublisher.VM_PARAMETER_VALUE));
    }

    @Test
    @Order(2)
    void startFromTheCommandLineInEachForm() throws Exception {
        Path published = Files.createTempDirectory("published app");
        // A null base URL publishes a copy addressed by a file: URL, apart from the server.
        SampleAppPublisher.publish(published, null, false, false);
        String fileBaseUrl = SampleAppPublisher.fileBaseUrl(published);

        // The first three forms lead to the served journal, whose base URL is baseUrl, and the
        // last two lead to the file copy: test 1's process plus three gives 4, and two give 2.
        for (String argument : List.of(SERVER.rnwyUrl(), SERVER.journalUrl(), SERVER.folder().resolve("journal.rnwy").toString(), fileBaseUrl,
                published.resolve("journal.rnwy").toUri().toString())) {
            assertNull(start(argument), argument);
        }

        assertEquals(4, processes(baseUrl).size());
        assertEquals(2, processes(fileBaseUrl).size());
    }

    @Test
    @Order(3)
    void startingTheInstalledAppAgainTakesTheCache() throws Exception {
        Map<Path, FileTime> before = cachedFiles();
        int running = processes(baseUrl).size();

        RunningRunwayAppManager.INSTANCE.startWebApp(installedApp(baseUrl));

        // Waits for the new process before comparing, so the start has fetched whatever it would
        // fetch.
        await(() -> processes(baseUrl).size() > running, 120);
        assertEquals(before, cachedFiles());
    }

    @Test
    @Order(4)
    void offlineTheStoredJournalStartsTheApp() throws Exception {
        // Stopping also deletes the server's temporary folder, so this start can only use what the
        // launcher stored earlier.
        SERVER.stop();
        int running = processes(baseUrl).size();

        RunningRunwayAppManager.INSTANCE.startWebApp(installedApp(baseUrl));

        await(() -> processes(baseUrl).size() > running, 120);
    }
}
