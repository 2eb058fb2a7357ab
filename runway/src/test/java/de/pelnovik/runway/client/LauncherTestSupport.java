package de.pelnovik.runway.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingEntity;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.model.RunwayApp;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Gives the test JVM a home folder of its own, so the launcher's data folder and preferences are
 * the test's; call {@link #prepareHome()} before the launcher's classes are touched.
 */
public final class LauncherTestSupport {

    private static Path home;

    private LauncherTestSupport() {
    }

    public static synchronized Path prepareHome() {
        if (home == null) {
            try {
                home = Files.createTempDirectory(Files.createDirectories(Path.of("target").toAbsolutePath()), "test-home");
                Files.createDirectories(home.resolve(".config"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("user.home", home.toString());
        }
        return home;
    }

    /** Starts the JavaFX toolkit without a window, as the launcher's jobs need it. */
    public static void startFx() {
        prepareHome();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started before
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get();
    }

    /** Waits up to the given seconds for a non-null, non-false value. */
    public static <T> T await(Supplier<T> condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met within " + seconds + " s");
    }

    /**
     * Starts as a command line argument would, through the launcher's own start path.
     *
     * @return null when the app was started, else the error the job shows
     */
    public static String start(String argument) throws Exception {
        CompletableFuture<String> started = new CompletableFuture<>();
        RunningRunwayAppManager.INSTANCE.startWebApp(List.of(argument), () -> started.complete(null),
                () -> started.complete(ProcessingJobsManager.INSTANCE.getJobsReadOnly().stream().filter(ProcessingEntity::isSetToError)
                        .reduce((first, second) -> second).map(ProcessingEntity::getErrorMessage).orElse("?")), true);
        return started.get(180, TimeUnit.SECONDS);
    }

    /** The installed app that the launcher lists under this base url. */
    public static RunwayApp installedApp(String baseUrl) {
        return RunningRunwayAppManager.INSTANCE.getAvailableApplications().stream()
                .filter(app -> baseUrl.equals(app.getBaseUrl())).findFirst().orElse(null);
    }

    public static Path dataRoot() {
        return RunwaySettingsManager.INSTANCE.getApplicationDataRoot().toPath();
    }

    /** Ends the apps the test started, so no child JVM outlives it. */
    public static void killStartedApps() {
        RunningRunwayAppManager.INSTANCE.getLivingProcesses().stream()
                .map(RunwayProcess::getProcessHandle).forEach(ProcessHandle::destroyForcibly);
    }

    /** The file's text, or "" while it does not exist. */
    public static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Waits for a task or step of the newest job to fail, as the job pane shows it, and ends the
     * job the way the pane's cancel button does.
     *
     * @return the error the failed task or step shows
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String awaitFailureInJobPane() throws InterruptedException {
        ProcessingJob job = await(() -> ProcessingJobsManager.INSTANCE.getJobsReadOnly().stream().reduce((first, second) -> second).orElse(null), 30);
        List<ProcessingEntity> entities = new CopyOnWriteArrayList<>();
        job.setOnTasksAdded(task -> {
            entities.add((ProcessingEntity) task);
            ((ProcessingTask) task).setOnStepsAdded(step -> entities.add((ProcessingEntity) step));
        });
        ProcessingEntity failed = await(() -> entities.stream().filter(ProcessingEntity::isSetToError).findFirst().orElse(null), 120);
        job.forcingStatusToFinished();
        return failed.getErrorMessage();
    }

    /** {@link #start} on another thread, for starts that show a prompt first. */
    public static CompletableFuture<String> startLater(String argument) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return start(argument);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** The setting as the launcher keeps it in the preferences for the next start. */
    public static String storedSetting(String key) {
        return Preferences.userRoot().node("/de/pelnovik/runway").get(key, null);
    }

    /** Waits for a dialog of the launcher to show and returns its pane. */
    public static DialogPane shownDialog() throws InterruptedException {
        return await(() -> {
            try {
                return onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                        .map(window -> (DialogPane) window.getScene().getRoot().lookup(".dialog-pane")).filter(Objects::nonNull).findFirst().orElse(null));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 60);
    }

    /** Starts the launcher as a process of its own, as the README does, with the given home. */
    public static Process launcherProcess(Path home, String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.io=org.apache.commons.lang3", "-Duser.home=" + home,
                "-p", System.getProperty("jdk.module.path"), "-m", "de.pelnovik.runway.client/de.pelnovik.runway.client.Runway"));
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("launchers.log").toFile())).start();
    }
}
