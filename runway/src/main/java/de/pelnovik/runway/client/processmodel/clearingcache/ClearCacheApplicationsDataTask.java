/*
 * Deletes the shared library cache directory and every directory in the application data root
 * whose name starts with "rnwy-". All of these targets go into a single ClearCacheDirectoryStep.
 * When the task finishes, onFinished marks the parent job finished, but only once every task in
 * that job has finished.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ClearCacheApplicationsDataTask extends ProcessingTask<ClearCacheDirectoryStep,ProcessingJob> {

    public ClearCacheApplicationsDataTask(ProcessingJob parentJob) {
        super(parentJob, Translator.translate("runway.taskdesc.ClearApplications"));
    }

    @Override
    protected void doTask() {
        final List<File> filesToDelete = new ArrayList<>();
        // The library cache directory goes in unconditionally, before the data root is scanned.
        filesToDelete.add(RunwaySettingsManager.INSTANCE.composeLibCacheDirectory());
        // listFiles returns null when the root is not a readable directory, so the null check
        // skips the scan instead of throwing.
        final File[] files = RunwaySettingsManager.INSTANCE.getApplicationDataRoot().listFiles();
        if (files != null) {
            filesToDelete.addAll(
                    Arrays.stream(files)
                            .filter(x -> x.getName().startsWith("rnwy-") && x.isDirectory())
                            .collect(Collectors.toList())
            );
        }
        if (filesToDelete.isEmpty()) {
            setStatusToFinished();
        } else {
            // All collected paths are handed to one step as a single array rather than one step
            // per directory.
            executeSteps(
                    new ClearCacheDirectoryStep(this, Translator.translate("runway.ui.CacheType.ApplicationData"),filesToDelete.toArray(new File[0]))
            );
        }
    }


    @Override
    protected void onFinished() {
        // Sibling tasks may still be running, so the job is closed only by the last task to
        // finish.
        if (getParentJob().containsOnlyFinishedTasks()) {
            getParentJob().setStatusToFinished();
        }
    }
}
