package de.pelnovik.runway.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;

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
                home = Files.createTempDirectory("runway-test-home");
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
}
