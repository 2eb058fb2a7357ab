/*
 * Checks an unpacked Java runtime against the size and CRC-32 stored in zip entries, each keyed by
 * its path relative to the runtime directory. Each entry must exist on disk; regular files are
 * also read in full and compared. When every entry passes, the list of available runtimes is
 * refreshed, this runtime becomes the parent job's choice if none was set, and the step finishes.
 * Any exception instead deletes the download base directory and this runtime's directory,
 * refreshes the runtime list and sets an error status.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerifyJavaRuntimeStep extends BootstrapStep {

    private static final Logger LOGGER = LogManager.getLogger(VerifyJavaRuntimeStep.class);

    private final RunwayAppJavaRuntime runwayAppJavaRuntime;

    /**
     * Maps a relative path to the zip entry whose size and CRC the file on disk must match; its
     * size is the progress maximum.
     */
    private final Map<String, ZipEntry> stringZipEntryMap;

    /**
     * @param parentTask        the logical parent of the bootstrap step.
     */
    VerifyJavaRuntimeStep(CheckJavaRuntimeVersionTask parentTask, RunwayAppJavaRuntime runwayAppJavaRuntime, Map<String, ZipEntry> stringZipEntryMap) {
        // The byte size passed here as the maximum is replaced in the constructor body by the
        // entry count.
        super(parentTask, Translator.translate("runway.msg.TestingFile", runwayAppJavaRuntime.getPath()),
                Translator.translate("runway.unit.bytes"),
                runwayAppJavaRuntime.getSize());
        this.runwayAppJavaRuntime = runwayAppJavaRuntime;
        this.stringZipEntryMap = stringZipEntryMap;
        // The progress maximum is the number of zip entries, and progress counts verified entries.
        maxValueProperty().set(stringZipEntryMap.size());
        // Reaching the maximum does not end the step, so the runtime is chosen before it finishes.
        curValue.removeListener(changeListenerValueReached);

    }

    @Override
    public void doStep() {
        // Starts at 1 so that after n verified entries the current value is n; with 3 entries it
        // is set to 1, 2, 3 and ends equal to the maximum of 3.
        int progress = 1;
        // Every map key is resolved against this directory.
        File runtimeDirectory = RunwaySettingsManager.INSTANCE.composeRuntimeDirectory(runwayAppJavaRuntime);
        try {
            // A single checksum object serves all files and is reset before each one.
            CRC32 crc32 = new CRC32();

            for (Map.Entry<String, ZipEntry> curZipInfo : stringZipEntryMap.entrySet()) {
                // curZipInfo.getKey() is relative path e.g. "test/testAgain/hallo.java";
                File fileAtPlace = new File(runtimeDirectory, curZipInfo.getKey());
                // A missing entry aborts the whole check through the catch block below.
                if (!fileAtPlace.exists()) {
                    throw new RunwayRuntimeException("The file '" + curZipInfo.getKey() + "' of the runtime was not present.");
                }
                // Directories only have to exist. No size or CRC is compared for them.
                if (!fileAtPlace.isFile()) {
                    setCurValue(progress++);
                    continue;
                }

                // Without the reset the checksum would carry over the bytes of earlier files.
                crc32.reset();
                byte[] buffer = new byte[1024];
                int bufferBytesRead = -1;
                // Sum of the bytes read, compared with the recorded entry size afterwards.
                int size = 0;

                // try-with-resources closes the stream even when a read fails.
                try (FileInputStream fileInputStream = new FileInputStream(fileAtPlace)) {
                    while ((bufferBytesRead = fileInputStream.read(buffer)) != -1) {
                        crc32.update(buffer, 0, bufferBytesRead);
                        size += bufferBytesRead;
                    }
                }

                // The entries must carry known values, because ZipEntry returns -1 for an unknown
                // size or CRC and the comparison would then fail.
                if (curZipInfo.getValue().getSize() != size) {
                    throw new RunwayRuntimeException("The length of file '" + curZipInfo.getKey() + "' was " + size + " but should be " + curZipInfo.getValue().getSize() + ".");
                }
                if (curZipInfo.getValue().getCrc() != crc32.getValue()) {
                    throw new RunwayRuntimeException("The CRC of file '" + curZipInfo.getKey() + "' was " + crc32.getValue() + " but should be " + curZipInfo.getValue().getCrc() + ".");
                }

                setCurValue(progress++);
            }

            // Refreshed here so the freshly verified runtime is known before it may be chosen.
            JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
            // in case no runtime was chosen, we take the downloaded one.
            if (getParentTask().getParentJob().getChosenRuntime() == null ) {
                getParentTask().getParentJob().setChosenRuntime(runwayAppJavaRuntime);
            }
            setStatusToFinished();
        } catch (Exception exception) {
            // This deletion has its own try so that a failure here does not stop the runtime
            // directory from being removed next.
            try {
                RunwaySettingsManager.INSTANCE.deleteRuntimesDownloadBaseDirectory();
            } catch (Exception ignoredEx) {
                LOGGER.info("Could not delete runtimes download base directory. We just tried. The user should clear the cache completely.");
            }
            // Failures during this deletion are only logged at info level, together with their
            // throwable.
            FileHelper.deleteWholeDirectoryTree(RunwaySettingsManager.INSTANCE.composeRuntimeDirectory(runwayAppJavaRuntime).toPath(), null, x -> LOGGER.atInfo().withThrowable(x).log("Could not delete runtimes directory. The user should clear the cache completely."));

            // Refreshed again so the deleted runtime is no longer listed as available.
            JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
            // The error carries the runtime's version name and the original exception.
            setStatusToError(Translator.translate("runway.msg.Java_Runtime_Installation_Was_Wrong", runwayAppJavaRuntime.getVersionName()), exception);
        }
    }
}
