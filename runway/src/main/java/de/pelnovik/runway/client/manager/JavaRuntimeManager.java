/*
 * Tracks the Java runtimes installed under the runtimes base directory and prunes broken ones. The
 * constructor scans right away. resolveCurrentAvailableRuntimes walks a three-level tree: two
 * checksum levels, then the runtime homes. For each home it takes a write lock, deletes the home
 * when it carries a DELETED marker or has no Java executable, and otherwise adds a
 * RunwayAppJavaRuntime to the observable list. getFirstAvailableRuntime matches an application's
 * runtimes against that list. isJmxEnabled and isFlightRecorderEnabled start the runtime's java
 * with --list-modules and look for one module in its output.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.helper.FileLockRelease;
import de.pelnovik.runway.helper.LockingHelper;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class JavaRuntimeManager implements AbstractManager<JavaRuntimeManager> {

    /**
     * Matches any run of zeros at the start; used with replaceFirst on the joined level names, so
     * "00ab" + "cd" becomes "abcd".
     */
    public static final Pattern LEADING_ZEROS_PATTERN = Pattern.compile("^0*");
    public static final JavaRuntimeManager INSTANCE = new JavaRuntimeManager();

    /**
     * Lock file created inside a runtime home while it is locked; the release returned by
     * awaitWriteLock deletes it again.
     */
    public static final String WRITE_LOCK_FILE = "write.lock";

    /**
     * Refilled on each scan after a clear(), so observers see it empty while the scan runs.
     */
    private final ObservableList<RunwayAppJavaRuntime> currentAvailableRuntimes = FXCollections.observableArrayList();

    private JavaRuntimeManager() {
        this.resolveCurrentAvailableRuntimes();
    }

    /**
     * Removes stray plain files from a checksum-level directory, then deletes the directory if
     * nothing is left; hierarchy only feeds the log messages. Delete failures are logged, but
     * listing errors from FileHelper propagate to the caller.
     */
    private void deleteIfEmpty(Path directory, int hierarchy) throws IOException {
        if (directory == null) {
            return;
        }
        List<Path> content = FileHelper.listFiles(directory, false);
        // Delete files that are not directories
        for (Path fileThatShouldNotBeThere : content.stream().filter(x -> !Files.isDirectory(x)).collect(Collectors.toList())) {
            this.logger().atWarn().log("Found {} file inside the runtime hierarchy. Deleting it, as only directories should be there.", fileThatShouldNotBeThere::toAbsolutePath);
            try {
                Files.delete(fileThatShouldNotBeThere);
            } catch (IOException e) {
                this.logger().atWarn().withThrowable(e).log("Could not delete found {} file inside the runtime hierarchy.", fileThatShouldNotBeThere::toAbsolutePath);
            }

        }
        // Listed again because the first list still holds the files that were just deleted.
        content = FileHelper.listFiles(directory, false);
        // Delete empty directories
        if (content.isEmpty()) {
            this.logger().atDebug().log("Found empty checksum level {} runtime directory {}. Deleting it.", hierarchy, directory);
            try {
                Files.delete(directory);
            } catch (IOException e) {
                this.logger().atWarn().withThrowable(e).log("Could not delete empty checksum level {} runtime directory {}.", hierarchy, directory);
            }
        }

    }

    /**
     * Scans the directory of runtimes and delivers which runtimes are available.
     */
    public void resolveCurrentAvailableRuntimes() {
        this.currentAvailableRuntimes.clear();
        Path rootCachePath = RunwaySettingsManager.INSTANCE.composeRuntimesBaseDirectory().toPath().toAbsolutePath();
        this.logger().info("Checking available runtimes in path {}", () -> rootCachePath);
        try {
            List<Path> files = FileHelper.listFiles(rootCachePath, true);

            for (Path curFirstLevelDir : files) {
                for (Path runtimeDirSecondLevel : FileHelper.listFiles(curFirstLevelDir, true)) {
                    // Each runtime home in the second level
                    for (Path runtimeHome : FileHelper.listFiles(runtimeDirSecondLevel, true)) {
                        this.checkAndResolveRuntimes(curFirstLevelDir, runtimeDirSecondLevel, runtimeHome);
                    }
                    // We try to delete the second level when it is empty. Otherwise, we would never clean it up, because the third level would always be non empty
                    this.deleteIfEmpty(runtimeDirSecondLevel, 2);
                }
                // We try to delete the first level when it is empty. Otherwise, we would never clean it up, because the second level would always be non empty
                this.deleteIfEmpty(curFirstLevelDir, 1);

            }
        } catch (IOException e) {
            // An IOException from any listing stops the whole scan, leaving the list with only the
            // runtimes found so far.
            this.logger().atWarn().withThrowable(e).log("Could not resolve currently available runtimes at {}", rootCachePath);
        }
    }

    /**
     * Inspects one runtime home while holding its write lock and either deletes it or records it,
     * with the two level directory names forming its checksum.
     */
    private void checkAndResolveRuntimes(Path curFirstLevelDir, Path runtimeDirSecondLevel, Path runtimeHome) {
        try {
            try (FileLockRelease fileLockRelease = this.awaitWriteLock(runtimeHome)) {
                Path deletedMarkerFile = runtimeHome.resolve("DELETED").toAbsolutePath();
                if (Files.exists(deletedMarkerFile)) {
                    this.logger().atInfo().log("Found java runtime deletion marker {}. Trying to delete it.", deletedMarkerFile);
                    // Closing the lock also runs the write.lock deletion set up in awaitWriteLock,
                    // so the lock file is released and gone before the tree is removed.
                    fileLockRelease.close();
                    FileHelper.addDeleteMarkerFileNoException(runtimeHome);
                    FileHelper.deleteWholeDirectoryTree(runtimeHome, null, null);
                    return;
                }
                Path javaBinary = null;
                // Walks the whole home and takes the first path that FileHelper accepts as a Java
                // executable; a failing walk counts as a missing binary, so the runtime is deleted
                // in both cases.
                try (Stream<Path> walk = Files.walk(runtimeHome)) {
                    javaBinary = walk.filter(FileHelper::isJavaExecutable).findFirst().orElse(null);
                    if (javaBinary == null) {
                        // We could not find the java binary anymore; remove the directory
                        this.logger().atInfo().log("Could not find java executable in runtime {}. Trying to delete the runtime.", runtimeHome);
                    }
                } catch (Exception e) {
                    this.logger().atWarn().withThrowable(e).log("A problem occurred while trying to find java executable in runtime {}. Trying to delete the runtime.", runtimeHome);
                }
                if (javaBinary == null) {
                    fileLockRelease.close();
                    FileHelper.addDeleteMarkerFileNoException(runtimeHome);
                    FileHelper.deleteWholeDirectoryTree(runtimeHome, null, null);
                    return;
                }
                // Example: level directories "0a1" and "b2" join to "0a1b2", which becomes
                // checksum "a1b2".
                String checksum = LEADING_ZEROS_PATTERN.matcher(curFirstLevelDir.getFileName().toString() + runtimeDirSecondLevel.getFileName().toString()).replaceFirst("");

                this.logger().atDebug().log("Recognized java runtime {} with checksum {}", runtimeHome::getFileName, () -> checksum);
                // The version name is the home directory's name and the OS is always the current
                // one, so only runtimes for this system are recorded.
                this.currentAvailableRuntimes.add(new RunwayAppJavaRuntime()
                        .setVersionName(runtimeHome.getFileName().toString())
                        .setOs(RunwaySettingsManager.INSTANCE.getOperatingSystem())
                        .setPath(runtimeHome.toAbsolutePath().toString())
                        .setChecksum(checksum));
            }
        } catch (IOException e) {
            // Reached when the lock file cannot be created or locked; this home is skipped and the
            // scan moves on.
            this.logger().atWarn().withThrowable(e).log("Could not lock runtime directory {} for inspection", runtimeHome);
        }

    }

    /**
     * Returns the currently first found available runtime.
     *
     * @param runwayApp a RunwayApp to check for available resources
     * @return first available runtime or null if there is none
     */
    public RunwayAppJavaRuntime getFirstAvailableRuntime(RunwayApp runwayApp) {
        // The order of runwayApp.getRuntimes() decides which runtime wins; entries for another OS
        // or not found locally by equals are skipped.
        for (RunwayAppJavaRuntime runwayAppJavaRuntime : runwayApp.getRuntimes()) {
            // Wrong operating system -> next runtime
            if (!RunwaySettingsManager.INSTANCE.getOperatingSystem().equals(runwayAppJavaRuntime.getOs())) {
                continue;
            }
            // Not available locally -> next runtime
            if (!this.currentAvailableRuntimes.contains(runwayAppJavaRuntime)) {
                continue;
            }
            // Returns the equal local entry, which carries the path set during the scan, rather
            // than the application's own object.
            return this.currentAvailableRuntimes.get(this.currentAvailableRuntimes.indexOf(runwayAppJavaRuntime));
        }
        return null;
    }

    /**
     * Creates a {@link FileLockRelease} that allows writing access to a runtime directory
     *
     * @param runtimeDirectory the runtime directory
     * @return a {@link FileLockRelease} that must be closed when done
     * @throws IOException if something goes wrong
     */
    public FileLockRelease awaitWriteLock(Path runtimeDirectory) throws IOException {
        // Creates write.lock if it is absent, then waits through LockingHelper for a write lock on
        // it. The returned release also deletes the lock file, so callers must close it to free
        // the directory; a failed delete is only logged.
        Path lockingFile = runtimeDirectory.resolve(WRITE_LOCK_FILE).toAbsolutePath();
        if (!Files.exists(lockingFile)) {
            Files.createFile(lockingFile);
        }
        var fileLockRelease =  LockingHelper.awaitLock(lockingFile, StandardOpenOption.WRITE);
        fileLockRelease.setAdditionalOnClose(() -> {
            try {
                Files.delete(lockingFile);
            } catch (IOException e) {
                this.logger().atError().withThrowable(e).log("Cannot delete write lock file {}", lockingFile);
            }
        });
        return fileLockRelease;
    }

    @Override
    public Class<JavaRuntimeManager> managerClass() {
        return JavaRuntimeManager.class;
    }


    private boolean isModuleEnabled(RunwayAppJavaRuntime chosenRuntime, RunwayApp runwayApp, String moduleName) {
        // Runs "java --list-modules" from the chosen runtime in the application's native directory
        // and checks whether its standard output contains the module name; any failure, including
        // a process that cannot start, yields false.
        String javaExecutable = RunwaySettingsManager.INSTANCE.composeRuntimeExecutableFile(chosenRuntime, "java").toPath().toAbsolutePath().toString();

        try {
            List<String> cmdParts = new ArrayList<>();
            cmdParts.add(javaExecutable);
            cmdParts.add("--list-modules");
            ProcessBuilder processBuilder = new ProcessBuilder(cmdParts).directory(RunwaySettingsManager.INSTANCE.composeNativePath(runwayApp));

            Process process = processBuilder.start();

            String result = JavaRuntimeManager.analyzeOutput(process.getInputStream());
            return result.contains(moduleName);

        } catch (Exception e) {
            this.logger().atWarn().withThrowable(e).log("Could not evaluate java modules of " + javaExecutable);
            return false;
        }
    }


    public boolean isJmxEnabled(RunwayAppJavaRuntime chosenRuntime, RunwayApp runwayApp) {
        // jdk.management.agent is the JDK module providing the JMX management agent.
        return this.isModuleEnabled(chosenRuntime, runwayApp, "jdk.management.agent");
    }

    public boolean isFlightRecorderEnabled(RunwayAppJavaRuntime chosenRuntime, RunwayApp runwayApp) {
        // jdk.jfr is the JDK Flight Recorder module.
        return this.isModuleEnabled(chosenRuntime, runwayApp, "jdk.jfr");
    }

    /**
     * Reads the stream to its end with the platform default charset, rejoining lines with the
     * system line separator; the stream is closed afterwards.
     */
    private static String analyzeOutput(InputStream inputStream) throws Exception {
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }

        return output.toString();
    }

}
