/*
 * Finds every "rnwy-" entry in the application data root, whether file or directory, and reduces
 * each to an application id. One ClearCacheDirectoryStep is run per id, deleting both the id's
 * directory and its ".rnwy" file. When the task finishes, it asks the running-app manager to
 * re-resolve available applications, then closes the parent job if all its tasks are finished.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ClearCacheApplicationsShortCutTask extends ProcessingTask<ClearCacheDirectoryStep, ProcessingJob> {

    public ClearCacheApplicationsShortCutTask(ProcessingJob parentJob) {
        super(parentJob, Translator.translate("runway.taskdesc.ClearApplications"));
    }

    @Override
    protected void doTask() {
        // Using a set means a directory and its ".rnwy" file map to the same id and produce only
        // one step.
        final Set<String> rnwyIds = new HashSet<>();

        final File[] files = RunwaySettingsManager.INSTANCE.getApplicationDataRoot().listFiles();
        if (files != null) {
            for (File curFile : files) {
                if (curFile.getName().startsWith("rnwy-")) {
                    String tmpRnwyId = curFile.getName();
                    if (tmpRnwyId.endsWith(".rnwy")) {
                        // Five is the length of ".rnwy", so "rnwy-abc.rnwy" becomes "rnwy-abc",
                        // the same id as the directory "rnwy-abc".
                        tmpRnwyId = tmpRnwyId.substring(0, tmpRnwyId.length() - 5);
                    }
                    rnwyIds.add(tmpRnwyId);
                }
            }
        }
        if (rnwyIds.isEmpty()) {
            setStatusToFinished();
        } else {
            // Set iteration order is unspecified, so the order of the steps may differ between
            // runs.
            executeSteps(
                    rnwyIds.stream().map(x -> new ClearCacheDirectoryStep(
                                    this,
                                    Translator.translate("runway.ui.CacheType.ApplicationShortcutData") + " " + x,
                                    new File(RunwaySettingsManager.INSTANCE.getApplicationDataRoot(), x),
                                    new File(RunwaySettingsManager.INSTANCE.getApplicationDataRoot(), x + ".rnwy"))
                    ).toArray(ClearCacheDirectoryStep[]::new)
            );
        }
    }


    @Override
    protected void onFinished() {
        // Re-resolution runs on every finish, before and regardless of whether the parent job is
        // closed.
        RunningRunwayAppManager.INSTANCE.resolveAvailableApplications();

        if (getParentJob().containsOnlyFinishedTasks()) {
            getParentJob().setStatusToFinished();
        }
    }

}
