/*
 * Tries three starts that must be refused: a URL where nothing answers, libraries changed after
 * signing, and a library whose checksum does not match. FX is started once, and after each test
 * nothingStarted asserts that no living process remains, so a refused start that still launched
 * something fails the test that made it. Each refusal is checked by its translated message, taken
 * either from the result of start or from the job pane.
 */
package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.visualisation.JobPane;
import de.pelnovik.runway.stubs.StandInServer;

import java.net.ServerSocket;
import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each start here must end in the job's error with nothing started. */
class RefusedStartTest {

    @BeforeAll
    static void startFx() {
        LauncherTestSupport.startFx();
    }

    @AfterEach
    void nothingStarted() {
        assertTrue(RunningRunwayAppManager.INSTANCE.getLivingProcesses().isEmpty());
    }

    @Test
    void urlWhereNoServerAnswers() throws Exception {
        int freePort;
        // Closing the socket frees its port, so nothing answers on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + freePort + "/nothing";

        // start returns the message of the failed job.
        assertEquals(Translator.translate("runway.msg.Could_not_start_x_offline_or_online", url), start(url));
        // the failed job's card, as the job pane shows it, names the url
        ProcessingJob<?> job = ProcessingJobsManager.INSTANCE.getJobsReadOnly().stream().filter(ProcessingJob::isSetToError).reduce((first, second) -> second).orElseThrow();
        // The pane is built on the FX thread, as JavaFX requires.
        JobPane card = LauncherTestSupport.onFx(() -> new JobPane(job));
        assertEquals(url, LauncherTestSupport.onFx(() -> ((Label) card.lookup(".label-job-title")).getText()));
    }

    @Test
    void librariesChangedAfterSigning() throws Exception {
        try (StandInServer server = new StandInServer().appName("tampered").tamperLibrariesAfterSigning(true)) {
            server.start(0);

            assertEquals(Translator.translate("runway.msg.Signature_of_libraries_is_invalid"), start(server.baseUrl()));
        }
    }

    @Test
    void libraryWhoseChecksumDoesNotMatch() throws Exception {
        try (StandInServer server = new StandInServer().appName("corrupt").corruptLibrary(true)) {
            server.start(0);
            // Started directly instead of through start; the error is read from the job pane
            // instead.
            RunningRunwayAppManager.INSTANCE.startWebApp(List.of(server.baseUrl()), false);

            // The message names the download whose checksum fails by its path.
            assertEquals(Translator.translate("runway.msg.Wrong_checksum_of_download_x", "lib/sample-app.jar"), LauncherTestSupport.awaitFailureInJobPane());
        }
    }
}
