/*
 * Downloads a Java runtime zip, extracts it into a temporary download directory and moves that
 * directory to the runtime's final location. bytesReceived wraps the response body in a
 * CountingInputStream tied to this step's progress value and extracts through
 * extractRuntimeFromZipStream. It then clears the final directory with
 * prepareFinalRuntimeDirectory and does an atomic move. Every entry read from the zip is recorded
 * in zipInfos, which the onFinished callback receives. On a failure after a 200 response, both the
 * download directory and the runtime directory are removed.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.CountingInputStream;
import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.helper.FileLockRelease;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadJavaRuntimeStep extends BootstrapStep {

    private static final Logger                                   LOGGER                = LogManager.getLogger(DownloadJavaRuntimeStep.class);
    private final        RunwayAppJavaRuntime                     runwayAppJavaRuntime;
    private final        String                                   tmpPath;
    /**
     * Entries keyed by name as read from the zip; a name that appears twice keeps the later entry.
     */
    private final        Map<String, ZipEntry>                    zipInfos;
    /**
     * Optional callback; when null, onFinished runs only the inherited handling.
     */
    private final        Consumer<Map<String, ZipEntry>>          onFinished;

    DownloadJavaRuntimeStep(CheckJavaRuntimeVersionTask parentTask, RunwayAppJavaRuntime runwayAppJavaRuntime, String tmpPath,
                            Consumer<Map<String, ZipEntry>> onFinished) {
        // Progress is counted in bytes, with the runtime's declared size as the maximum.
        super(parentTask, Translator.translate("runway.msg.DownloadingFile", tmpPath), Translator.translate("runway.unit.bytes"),
              runwayAppJavaRuntime.getSize()
        );
        this.runwayAppJavaRuntime = runwayAppJavaRuntime;
        this.tmpPath = tmpPath;
        zipInfos = new HashMap<>();
        this.onFinished = onFinished;
    }

    @Override
    protected void onFinished() {
        // The callback runs before the inherited onFinished and gets the map filled during
        // extraction.
        if (onFinished != null) {
            onFinished.accept(zipInfos);
        }
        super.onFinished();
    }

    @Override
    public void doStep() {
        // tmpPath serves as both the request path and the text of the step; a transport error
        // fails the step directly.
        HttpConnectionManager.INSTANCE.sendAsyncStream(
                runwayApp(),
                tmpPath,
                HttpRequest.Builder::GET,
                this::bytesReceived,
                x -> setStatusToError(Translator.translate("runway.msg.Could_not_install_java_runtime", runwayAppJavaRuntime.getPath()), x));
    }


    /**
     * Returns true only when a 200 response was fully extracted and moved into place. With
     * retryAllowed true, a failure returns false after cleanup; only the last attempt sets the
     * step to error.
     */
    private boolean bytesReceived(HttpResponse<InputStream> httpResp, boolean retryAllowed) {
        boolean returnValue = true;

        if (httpResp.statusCode() == 200) {
            // The counting stream advances curValueProperty as the zip is read, using the size
            // converted with intValue.
            try (CountingInputStream countingInputStream = new CountingInputStream(httpResp.body(), curValueProperty(),
                                                                                   runwayAppJavaRuntime.getSize().intValue())) {

                // The download base directory is emptied first, so files from an earlier failed
                // attempt cannot mix into this runtime.
                RunwaySettingsManager.INSTANCE.deleteRuntimesDownloadBaseDirectory();
                File tempRuntimeDirectory = RunwaySettingsManager.INSTANCE.composeRuntimeDownloadBaseDirectory(runwayAppJavaRuntime);
                extractRuntimeFromZipStream(runwayAppJavaRuntime, tempRuntimeDirectory, countingInputStream);
                try {
                    // Short pause before the move; an interrupt is ignored and the move goes
                    // ahead.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //ignore
                }
                // The final directory is deleted first so the move does not land on an existing
                // tree.
                File finalRuntimeDirectory = prepareFinalRuntimeDirectory();
                try {
                    // If the atomic move fails, the code waits five seconds and tries exactly once
                    // more. A second IOException, or an interrupt during the wait, goes to the
                    // catch below.
                    Files.move(tempRuntimeDirectory.toPath(), finalRuntimeDirectory.toPath(), StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    Thread.sleep(5000);
                    Files.move(tempRuntimeDirectory.toPath(), finalRuntimeDirectory.toPath(), StandardCopyOption.ATOMIC_MOVE);
                }
                setStatusToFinished();

            } catch (Exception e) {
                // Cleanup is best effort: failing to delete the download directory is only logged.
                try {
                    RunwaySettingsManager.INSTANCE.deleteRuntimesDownloadBaseDirectory();
                } catch (Exception exception) {
                    LOGGER.atInfo()
                          .withThrowable(exception)
                          .log("Could not delete runtimes download base directory. We just tried. The user should clear the cache completely.");
                }
                // The final runtime directory is deleted too, so no half-installed runtime is
                // left; delete errors are only logged.
                FileHelper.deleteWholeDirectoryTree(
                        RunwaySettingsManager.INSTANCE.composeRuntimeDirectory(runwayAppJavaRuntime).toPath(),
                        null,
                        x -> LOGGER.atInfo()
                                   .withThrowable(x)
                                   .log("Could not delete runtimes directory. The user should clear the cache completely."));
                returnValue = false;
                if (!retryAllowed) {
                    setStatusToError(Translator.translate("runway.msg.Could_not_install_java_runtime", runwayAppJavaRuntime.getPath()), e);
                }
            }
        } else {
            returnValue = false;
            if (!retryAllowed) {
                setStatusToError(Translator.translate("runway.msg.Could_not_install_java_runtime", runwayAppJavaRuntime.getPath()), null);
            }
        }
        return returnValue;
    }

    /**
     * Extracts the runtime from the input stream and stores the content on the provided local directory.
     *
     * @param runtime             runtime to extract
     * @param runtimeDirectory    target directory to store to
     * @param downloadedRuntimeIs inputstream of the download
     *
     * @throws IOException if something aborted
     */
    private void extractRuntimeFromZipStream(RunwayAppJavaRuntime runtime, File runtimeDirectory, InputStream downloadedRuntimeIs) throws IOException {
        // The write lock on the target directory is held for the whole extraction and is released
        // together with the zip stream.
        try (ZipInputStream zipInputStream = new ZipInputStream(downloadedRuntimeIs);
             FileLockRelease fileLockRelease = JavaRuntimeManager.INSTANCE.awaitWriteLock(runtimeDirectory.toPath())) {
            // Entry data is copied in chunks of up to 1024 bytes.
            byte[] buffer = new byte[1024];
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String name = zipEntry.getName();
                zipInfos.put(name, zipEntry);
                File file = new File(runtimeDirectory, name);
                // reject entries that would end up outside the target directory
                if (!file.toPath().normalize().startsWith(runtimeDirectory.toPath().normalize())) {
                    throw new RunwayRuntimeException("Invalid zip entry " + name);
                }
                int len;
                if (zipEntry.isDirectory()) {
                    // mkdirs returns false when the directory already exists, so that case passes
                    // and only a still-missing directory fails.
                    if (!file.mkdirs()) {
                        if (!file.isDirectory()) {
                            throw new RunwayRuntimeException("Could not create folder " + file.getAbsolutePath());
                        }
                    }
                    continue;
                }
                // Parent folders are created here for files whose directory entries are absent
                // from the zip or come after them.
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs() || !parent.exists()) {
                        throw new RunwayRuntimeException("Could not create folder " + parent.getAbsolutePath());
                    }
                }
                LOGGER.debug(() -> "Creating file " + file.getAbsolutePath());
                // Reads until the current entry's data ends, since ZipInputStream returns -1 at
                // the end of each entry.
                try (FileOutputStream fos = FileHelper.lockAndOpenToWrite(file)) {
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                if (!file.exists()) {
                    throw new RunwayRuntimeException("Could not create file " + file.getAbsolutePath());
                }
                // On unix and macOS, files under bin/ or Contents/Home/bin/ are made executable
                // for all users, because setExecutable(true, false) is not owner-only; e.g.
                // bin/java is marked, lib/modules is not.
                if (runtime.getOs() == OperatingSystemEnum.unix || runtime.getOs() == OperatingSystemEnum.macos) {
                    if ((zipEntry.getName().startsWith("bin/") || zipEntry.getName().startsWith("Contents/Home/bin/")) && !file.setExecutable(
                            true,
                            false)) {
                        throw new RunwayRuntimeException("Could not make file executable: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Deletes any existing runtime directory. A deletion error is rethrown as
     * RunwayRuntimeException, which aborts the install through bytesReceived's catch. The path is
     * composed again after the delete and returned.
     */
    private File prepareFinalRuntimeDirectory() {
        File runtimeDirectory = RunwaySettingsManager.INSTANCE.composeRuntimeDirectory(runwayAppJavaRuntime);
        FileHelper.deleteWholeDirectoryTree(
                runtimeDirectory.toPath(),
                null,
                x -> {
                    throw new RunwayRuntimeException("Could not clean preexisting temporary java runtime directory.", x);
                });
        runtimeDirectory = RunwaySettingsManager.INSTANCE.composeRuntimeDirectory(runwayAppJavaRuntime);
        return runtimeDirectory;
    }
}
