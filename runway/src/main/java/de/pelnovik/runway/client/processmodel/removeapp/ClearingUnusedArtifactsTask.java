/*
 * Works out which cached application directories, library files and Java runtime directories no
 * longer belong to any available application, and deletes them. doTask first builds the used sets
 * from every available RunwayApp. It then scans the data root, the library cache and the runtimes
 * directory. Leftover directories and libraries go to one cache-clearing step and runtimes to one
 * runtime-clearing step, each started only when it has something to delete. onFinished re-resolves
 * the available Java runtimes and finishes the parent job once all its tasks are finished.
 */
package de.pelnovik.runway.client.processmodel.removeapp;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.client.processmodel.clearingcache.ClearCacheDirectoryStep;
import de.pelnovik.runway.client.processmodel.clearingcache.ClearRuntimeDirectoryStep;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.model.LibraryPathTypeEnum;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;
import de.pelnovik.runway.model.RunwayAppLibrary;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClearingUnusedArtifactsTask extends ProcessingTask<ClearCacheDirectoryStep, ProcessingJob> {

    private static final Logger LOGGER = LogManager.getLogger(ClearingUnusedArtifactsTask.class);

    ClearingUnusedArtifactsTask(ProcessingJob parentJob) {
        super(parentJob, Translator.translate("runway.taskdesc.Cleanup_unused_data"));
    }

    @Override
    protected void doTask() {
        Set<File> usedRuntimes = new HashSet<>();
        Set<File> usedLibraries = new HashSet<>();
        Set<String> usedApplications = new HashSet<>();
        // Paths are compared with File.equals, which compares pathnames. The paths composed here
        // must therefore match the listed paths below exactly, or files still in use would be
        // queued for deletion.
        for (RunwayApp availableApplication : RunningRunwayAppManager.INSTANCE.getAvailableApplications()) {
            usedApplications.add(availableApplication.composeUniqueKey());
            for (RunwayAppJavaRuntime curRuntime : availableApplication.getRuntimes()) {
                usedRuntimes.add(RunwaySettingsManager.INSTANCE.composeRuntimeBaseDirectory(curRuntime));
            }
            List<RunwayAppLibrary> notNativeLibraries =
                    availableApplication
                            .getLibraries()
                            .stream()
                            .filter(x -> !LibraryPathTypeEnum.nativepath.equals(x.getLibraryType()))
                            .collect(Collectors.toList());
            for (RunwayAppLibrary curLibrary : notNativeLibraries) {
                usedLibraries.add(RunwaySettingsManager.INSTANCE.composeLibraryFile(availableApplication, curLibrary));
            }
            // For each library signed for this client's operating system, the unsigned file
            // composed from it is counted as used, so that file survives the scan.
            List<RunwayAppLibrary> clientSignedLibraries =
                    availableApplication.getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem());
            for (RunwayAppLibrary clientSignedLibrary : clientSignedLibraries) {
                File file = RunwaySettingsManager.INSTANCE.composeUnsignedLibraryFile(availableApplication, clientSignedLibrary);
                usedLibraries.add(file);
            }
        }
        // This set collects both whole rnwy- application directories and, through
        // determineUnusedLibraries, single library files.
        Set<File> librariesToDelete = new HashSet<>();
        File[] rootDirectories = RunwaySettingsManager.INSTANCE.getApplicationDataRoot().listFiles();
        if (rootDirectories != null) {
            Arrays
                    .stream(rootDirectories)
                    .filter(File::isDirectory)
                    .filter(x -> x.getName().startsWith("rnwy-"))
                    .filter(x -> !usedApplications.contains(x.getName()))
                    .forEach(librariesToDelete::add);
        }
        // The supplier builds the string only when debug logging is enabled. It runs before
        // determineUnusedLibraries adds its files, so it lists only application directories.
        LOGGER.debug(() -> "Deleting directories " + librariesToDelete.stream().map(File::getAbsolutePath).collect(Collectors.joining(",")));
        determineUnusedLibraries(usedLibraries, librariesToDelete);
        Set<File> runtimeDirectories = determineUnusedRuntimes(usedRuntimes);
        // With nothing to delete, no step is started and the task marks itself finished directly.
        if (librariesToDelete.isEmpty() && runtimeDirectories.isEmpty()) {
            setStatusToFinished();
        } else {
            if (!librariesToDelete.isEmpty()) {
                executeSteps(true,
                        new ClearCacheDirectoryStep(this, "cache", librariesToDelete.toArray(new File[0])
                        )
                );
            }
            if (!runtimeDirectories.isEmpty()) {
                executeSteps(true,
                        new ClearRuntimeDirectoryStep(this, "Runtimes", runtimeDirectories.toArray(new File[0])
                        )
                );
            }
        }
    }

    /**
     * Walks the library cache exactly three levels deep: two directory levels, then their entries.
     * Each entry missing from usedLibraries is added to toDelete, and files at any other depth are
     * not considered.
     */
    private void determineUnusedLibraries(Set<File> usedLibraries, Set<File> toDelete) {
        for (File curLibraryDirectoryFirstLevel : FileHelper.listFiles(RunwaySettingsManager.INSTANCE.composeLibCacheDirectory(), true)) {
            for (File curLibraryDirectorySecondLevel : FileHelper.listFiles(curLibraryDirectoryFirstLevel, true)) {
                for (File curLibraryFile : FileHelper.listFiles(curLibraryDirectorySecondLevel, false)) {
                    if (!usedLibraries.contains(curLibraryFile)) {
                        toDelete.add(curLibraryFile);
                    }
                }
            }
        }
    }

    /**
     * Works like determineUnusedLibraries, but all three levels are listed with the directory
     * flag. Each third-level entry under the runtimes base that is not a used runtime base
     * directory is returned for deletion.
     */
    private Set<File> determineUnusedRuntimes(Set<File> usedRuntimes) {
        Set<File> returnValue = new HashSet<>();
        List<File> runtimeDirectoriesFirstLevel = FileHelper.listFiles(RunwaySettingsManager.INSTANCE.composeRuntimesBaseDirectory(), true);
        for (File curRuntimeDirectoryFirstLevel : runtimeDirectoriesFirstLevel) {
            for (File curRuntimeDirectorySecondLevel : FileHelper.listFiles(curRuntimeDirectoryFirstLevel, true)) {
                for (File curRuntimeDirectory : FileHelper.listFiles(curRuntimeDirectorySecondLevel, true)) {
                    if (!usedRuntimes.contains(curRuntimeDirectory)) {
                        returnValue.add(curRuntimeDirectory);
                    }
                }
            }
        }
        return returnValue;
    }

    @Override
    protected void onFinished() {
        // The runtime list is refreshed first, since runtime directories may just have been
        // removed.
        JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
        if (getParentJob().containsOnlyFinishedTasks()) {
            getParentJob().setStatusToFinished();
        }
    }
}
