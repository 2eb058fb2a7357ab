package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.await;
import static de.pelnovik.runway.client.LauncherTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.analysis.ProcessDebugInfo;
import de.pelnovik.runway.client.analysis.StartJavaBin;
import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.analysis.AnalysisFlightRecorderTask;
import de.pelnovik.runway.client.processmodel.analysis.AnalysisJob;
import de.pelnovik.runway.client.visualisation.RunningProcessPane;
import de.pelnovik.runway.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The analysis button of a process row: what the pane files after the dialog returned its setting. */
class AnalysisTest {

    private static final StandInServer SERVER = new StandInServer();

    /** One app started by an earlier launcher that recorded no JMX port for it, one started here (JMX). */
    @BeforeAll
    static void startApps() throws Exception {
        Path home = LauncherTestSupport.prepareHome();
        SERVER.start(0);
        Process earlier = LauncherTestSupport.launcherProcess(home, "--quiet", SERVER.baseUrl());
        assertTrue(earlier.waitFor(180, TimeUnit.SECONDS));
        assertEquals(0, earlier.exitValue());
        // the list entry as the launcher writes it for an app whose runtime offers no JMX
        Path list = RunwaySettingsManager.INSTANCE.getRunwayProcessesListFile().toPath();
        // Each caret-and-digits at a line end becomes "^-1" and the captured line break is kept,
        // e.g. "…^9010\n" gives "…^-1\n"; this is meant to make process(false) find that earlier
        // entry.
        Files.writeString(list, Files.readString(list).replaceAll("\\^\\d+(\\R)", "^-1$1"));
        LauncherTestSupport.startFx();
        assertNull(LauncherTestSupport.start(SERVER.baseUrl()));
        // Waits up to 30 s until the in-process app's stdout log shows "listener registered", so
        // no test analyses it before then.
        await(() -> LauncherTestSupport.read(RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(process(true)).toPath()).contains("listener registered"), 30);
    }

    @AfterAll
    static void stopAll() {
        LauncherTestSupport.killStartedApps();
        SERVER.close();
    }

    private static RunwayProcess process(boolean jmx) {
        // jmx true picks the first process with a positive JMX port, false the first with zero or
        // less; orElseThrow fails the test if there is none.
        return RunningRunwayAppManager.INSTANCE.getProcessesForApp(SERVER.baseUrl()).stream()
                .filter(process -> process.getJmxPort() > 0 == jmx).findFirst().orElseThrow();
    }

    /** Files the job as the pane does with the dialog's result; returns the zip's entries by name. */
    private static Map<String, String> analyse(RunwayProcess process) throws Exception {
        // The parent is a fresh temp directory, so it exists, as the pane's check demands.
        File target = Files.createTempDirectory("analysis").resolve("SysInfos.zip").toFile();
        AnalysisSetting setting = new AnalysisSetting(true, true, 0, target);
        // Skips the dialog and files the job exactly as buttonAnalyzeClicked does with a valid
        // setting.
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(new AnalysisJob(setting, process));
        // The job counts as done once its temp directory was set and has since been deleted; the
        // wait is up to 180 s.
        await(() -> setting.getTempDirectory() != null && !Files.exists(setting.getTempDirectory()), 180);
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(target)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // The logging UUID in entry names becomes "UUID", e.g. StdOut_<uuid>.log turns
                // into StdOut_UUID.log; ISO-8859-1 maps each byte to one char, so the binary heap
                // dump can be tested by prefix.
                entries.put(entry.getName().replace(process.getLoggingUuid(), "UUID"), new String(zip.getInputStream(entry).readAllBytes(), "ISO-8859-1"));
            }
        }
        assertTrue(entries.get("SysInfos.txt").contains("applicationDataRoot=" + LauncherTestSupport.dataRoot()), entries.get("SysInfos.txt"));
        assertTrue(entries.get("SysInfos.txt").contains("java.class.path="));
        assertTrue(entries.get("StartFile.rnwy").contains(SERVER.baseUrl()));
        assertTrue(entries.get("StdOut_UUID.log").contains("SAMPLE-APP started"));
        assertTrue(entries.containsKey("StdErr_UUID.log"));
        assertTrue(entries.get("logging.log").contains("Program arguments"));
        assertTrue(entries.get("ThreadDump.txt").contains("SampleApp.main"));
        // A heap dump in HPROF format begins with this header text.
        assertTrue(entries.get("HeapDump.hprof").startsWith("JAVA PROFILE 1.0.2"));
        return entries;
    }

    @Test
    void analysisOverJmx() throws Exception {
        String threadDump = analyse(process(true)).get("ThreadDump.txt");

        // the thread that serves the dump over JMX is deeper than eight frames: printed whole
        assertTrue(threadDump.contains("TCPTransport$ConnectionHandler.run"), threadDump);
        // A tab, three dots and a newline would mark frames left out of the dump.
        assertFalse(threadDump.contains("\t...\n"), threadDump);
    }

    @Test
    void analysisWithTheRuntimesToolsWithoutJmx() throws Exception {
        Map<String, String> entries = analyse(process(false));

        // Without JMX the heap dump comes from the runtime's tool, whose own output is kept in
        // HeapDump.log.
        assertTrue(entries.get("HeapDump.log").contains("Heap dump file created"), entries.get("HeapDump.log"));
        assertTrue(entries.get("ThreadDump.txt").contains("Full thread dump"));
    }

    /** jcmd for a process that has ended names it on stdout, then reports the failure on stderr. */
    @Test
    void toolOutputOnBothStreamsIsKeptWhole() throws Exception {
        // The process is waited for until it ends, so its pid names a process that no longer
        // exists.
        Process ended = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-version").start();
        assertTrue(ended.waitFor(60, TimeUnit.SECONDS));
        Path folder = Files.createTempDirectory("tool");
        AnalysisJob job = new AnalysisJob(new AnalysisSetting(false, false, 0, folder.resolve("SysInfos.zip").toFile()), process(false));

        // Both code paths run the same jcmd command against the ended pid, each into its own log.
        new AnalysisFlightRecorderTask(job).startJavaBin(folder.resolve("FlightRecorder.log"), "jcmd", "" + ended.pid(), "JFR.start");
        StartJavaBin.startJavaBin(new ProcessDebugInfo(process(false)), folder.resolve("StartJavaBin.log"), "jcmd", "" + ended.pid(), "JFR.start");

        for (String log : List.of("FlightRecorder.log", "StartJavaBin.log")) {
            String text = Files.readString(folder.resolve(log));
            // stdout (the pid line) must come first and stderr ("No such process") must follow in
            // the same file.
            assertTrue(text.startsWith(ended.pid() + ":\n") && text.contains("No such process"), text);
        }
    }

    @Test
    void targetInAFolderThatDoesNotExistIsRefused() throws Exception {
        // The pane is built on the FX thread, since it creates controls.
        RunningProcessPane pane = onFx(() -> new RunningProcessPane(process(true)));
        // The button is private with no getter, so reflection reaches it.
        Field analysisButton = RunningProcessPane.class.getDeclaredField("buttonAnalysis");
        analysisButton.setAccessible(true);
        onFx(() -> {
            ((Button) analysisButton.get(pane)).getOnMouseClicked().handle(null);
            return null;
        });

        DialogPane dialog = dialog(Translator.translate("runway.ui.AnalysisDialog.Header"));
        onFx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText(LauncherTestSupport.dataRoot().resolve("missing/SysInfos.zip").toString());
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        DialogPane refusal = dialog(Translator.translate("runway.ui.AnalysisDialog.FileInvalid"));
        onFx(() -> {
            ((Button) refusal.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // No AnalysisJob in the list means buttonAnalyzeClicked returned before filing.
        assertTrue(onFx(() -> ProcessingJobsManager.INSTANCE.getJobsReadOnly().stream().noneMatch(AnalysisJob.class::isInstance)));
    }

    private static DialogPane dialog(String header) throws InterruptedException {
        // Polls the open windows on the FX thread for up to 30 s, yielding null until a DialogPane
        // with the wanted header is shown.
        return await(() -> {
            try {
                return onFx(() -> Window.getWindows().stream().map(window -> window.getScene().getRoot())
                        .filter(root -> root instanceof DialogPane && header.equals(((DialogPane) root).getHeaderText()))
                        .map(DialogPane.class::cast).findFirst().orElse(null));
            } catch (Exception e) {
                // onFx throws checked exceptions, which the polling lambda cannot, so they are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }, 30);
    }
}
