package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.singleinstance.SingleInstanceConnectionSocket;
import de.pelnovik.runway.client.manager.singleinstance.StartAppCommand;
import de.pelnovik.runway.client.manager.singleinstance.StartAppResponse;
import de.pelnovik.runway.stubs.SampleAppPublisher;
import de.pelnovik.runway.stubs.StandInServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the launcher as separate processes, the way a user runs it. */
class LauncherProcessTest {

    private static final StandInServer SERVER = new StandInServer();
    /**
     * Filled by launcher(), so stopAll can end each launcher even when an assertion fails halfway
     * through a test.
     */
    private static final List<Process> LAUNCHERS = new ArrayList<>();
    /**
     * Kept because the apps outlive their launcher (the quiet test expects this), and they are
     * found again by their command path under a home.
     */
    private static final List<Path> HOMES = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        SERVER.start(0);
    }

    @AfterAll
    static void stopAll() {
        LAUNCHERS.forEach(Process::destroyForcibly);
        // Apps are not children of the test JVM, so they are looked up by executable path under
        // each home.
        HOMES.forEach(home -> appsUnder(home).forEach(ProcessHandle::destroyForcibly));
        SERVER.close();
    }

    private static Process launcher(Path home, String... arguments) throws Exception {
        Process process = LauncherTestSupport.launcherProcess(home, arguments);
        LAUNCHERS.add(process);
        return process;
    }

    private static Path newHome() throws Exception {
        // Made absolute so that the -Duser.home argument and the prefix match in appsUnder use the
        // same full path.
        Path home = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "process-home");
        Files.createDirectories(home.resolve(".config"));
        HOMES.add(home);
        return home;
    }

    /** The apps running on a runtime that a launcher fetched into this home. */
    private static Stream<ProcessHandle> appsUnder(Path home) {
        // An unknown command becomes "", which never starts with an absolute home path, so such
        // processes are skipped.
        return ProcessHandle.allProcesses().filter(process -> process.info().command().orElse("").startsWith(home.toString()));
    }

    private static boolean markerWritten(Path home) {
        // Files.walk throws while .config/runway does not exist yet; the catch turns that into
        // false, so await keeps polling.
        try (Stream<Path> files = Files.walk(home.resolve(".config/runway"))) {
            return files.anyMatch(file -> file.endsWith(SampleAppPublisher.MARKER_FILE_NAME));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void quietStartRunsTheAppWithoutWindowAndExits() throws Exception {
        Path home = newHome();

        Process quiet = launcher(home, "--quiet", SERVER.baseUrl());

        assertTrue(quiet.waitFor(180, TimeUnit.SECONDS));
        assertEquals(0, quiet.exitValue());
        assertTrue(await(() -> markerWritten(home), 30));
        // Exactly one process under this home: the quiet launcher has exited, but the app it
        // started is still alive.
        assertEquals(1, appsUnder(home).count(), "the app keeps running");

        // The same home with a base URL extended by "-missing" must make a quiet launcher give up
        // with exit code 1.
        Process unreachable = launcher(home, "--quiet", SERVER.baseUrl() + "-missing");
        assertTrue(unreachable.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, unreachable.exitValue());

        // An option that points to a path which does not exist is expected to be refused with exit
        // code 1.
        Process refusedOption = launcher(home, "--quiet", "--qftest=" + home.resolve("missing"), SERVER.baseUrl());
        assertTrue(refusedOption.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, refusedOption.exitValue());
    }

    @Test
    void secondStartHandsItsArgumentsToTheFirstLauncher() throws Exception {
        Path home = newHome();
        Process first = launcher(home);
        // The first launcher, started without arguments, writes this file; waiting for it lets the
        // second launcher find the first one.
        await(() -> Files.exists(home.resolve(".config/runway/runway-singleinstance.properties")), 60);

        Process second = launcher(home, "--quiet", SERVER.rnwyUrl());

        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        assertTrue(await(() -> markerWritten(home), 90));
        assertTrue(first.isAlive());
        assertTrue(first.children().anyMatch(ProcessHandle::isAlive), "the first launcher started the app");

        Properties ports = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve(".config/runway/runway-singleinstance.properties"))) {
            ports.load(in);
        }
        String user = System.getProperty("user.name");
        // The port file holds one entry per user, keyed "USER_" plus the user name.
        try (SingleInstanceConnectionSocket connection = new SingleInstanceConnectionSocket(Integer.parseInt(ports.getProperty("USER_" + user)))) {
            assertFalse(connection.sendMessage(new StartAppCommand("no-secret", user, "", List.of(SERVER.rnwyUrl())), StartAppResponse.class).isStarted(),
                    "a command without the user's secret starts nothing");
        }
    }
}
