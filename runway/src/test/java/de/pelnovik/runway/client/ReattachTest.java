/*
 * Checks that a launcher shows apps left running by earlier launchers, through the process list
 * they save, and leaves out entries whose process has ended. Two separate launcher processes start
 * the same app under a prepared home and exit; the pids saved in runway-processes.properties are
 * read, the lower one is killed and awaited, and only then does startFx read the list as a new
 * launcher's start would. The finally block kills every recorded pid whatever the outcome.
 */
package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.installedApp;
import static de.pelnovik.runway.client.LauncherTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.visualisation.StarterAppPane;
import de.pelnovik.runway.stubs.StandInServer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** A launcher started after another one was closed while its apps ran. */
class ReattachTest {

    @Test
    void theNextLauncherShowsTheAppsThatStillRun() throws Exception {
        Path home = LauncherTestSupport.prepareHome();
        List<Long> pids = new ArrayList<>();
        try (StandInServer server = new StandInServer()) {
            server.start(0);
            // two launchers as a user starts them; each ends once its app runs
            for (int i = 0; i < 2; i++) {
                Process launcher = LauncherTestSupport.launcherProcess(home, "--quiet", server.baseUrl());
                // Exit value 0 is required within 180 s.
                assertEquals(0, launcher.onExit().get(180, TimeUnit.SECONDS).exitValue());
            }
            Properties saved = new Properties();
            try (Reader reader = Files.newBufferedReader(home.resolve(".config/runway/runway-processes.properties"))) {
                saved.load(reader);
            }
            // The keys of the saved properties are the pids; sorting makes pids.get(0) the lower
            // one.
            saved.stringPropertyNames().stream().map(Long::valueOf).sorted().forEach(pids::add);
            assertEquals(2, pids.size());
            // destroy only asks the process to end; the next line waits for it, so the list is
            // read after the process is gone.
            ProcessHandle.of(pids.get(0)).orElseThrow().destroy();
            // ifPresent covers a process that has already vanished.
            ProcessHandle.of(pids.get(0)).ifPresent(ended -> ended.onExit().join());

            // the launcher's start reads the saved list
            LauncherTestSupport.startFx();
            List<RunwayProcess> shown = RunningRunwayAppManager.INSTANCE.getProcessesForApp(server.baseUrl());

            // Only the surviving pid may be shown for the app.
            assertEquals(List.of(pids.get(1)), shown.stream().map(RunwayProcess::getProcessId).collect(Collectors.toList()));
            // The app's pane labels the pid with the translated prefix, a colon and a space.
            assertEquals(Translator.translate("runway.ui.ProcessInfo.Pid") + ": " + pids.get(1), onFx(() -> ((Label) new StarterAppPane(installedApp(server.baseUrl())).lookup(".app-process-pid")).getText()));
        } finally {
            // destroyForcibly runs for every pid; for one already ended, ProcessHandle.of is empty
            // and nothing happens.
            pids.forEach(pid -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly));
        }
    }
}
