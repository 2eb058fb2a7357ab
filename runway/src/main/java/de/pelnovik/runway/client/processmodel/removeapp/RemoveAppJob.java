/*
 * Removes an application's local data. Running processes of the app are killed first through a
 * KillingProcessTask that calls doClear when it is done; with none running, doClear runs at once.
 * doClear deletes the web app storage file, refreshes the list of available applications and hands
 * the remaining cleanup to ClearingUnusedArtifactsTask, whose onFinished ends this job.
 */
package de.pelnovik.runway.client.processmodel.removeapp;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.client.processmodel.processkilling.KillingProcessTask;
import de.pelnovik.runway.helper.FileLockRelease;
import de.pelnovik.runway.helper.LockingHelper;
import de.pelnovik.runway.model.RunwayApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class RemoveAppJob extends ProcessingJob<ProcessingTask> {

    private final RunwayApp runwayApp;

    public RemoveAppJob(RunwayApp runwayApp) {
        super(Translator.translate("runway.taskdesc.ClearApplication", runwayApp.getDisplayName()));
        this.runwayApp = runwayApp;
    }

    @Override
    public void doJob() {
        List<RunwayProcess> runningProcessesToKill = RunningRunwayAppManager.INSTANCE.getProcessesForApp(runwayApp);
        if (runningProcessesToKill.isEmpty()) {
            doClear();
        } else {
            executeTasks(new KillingProcessTask(this, runningProcessesToKill, this::doClear));
        }
    }

    private void doClear() {
        //delete webAppStorage (its important that the process is stopped)
        File file = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp);
        if (file.exists()) {
            // The lock is taken before the delete and released by try-with-resources afterwards.
            try (FileLockRelease lock = LockingHelper.awaitLock(file.toPath(), StandardOpenOption.WRITE)) {
                Files.delete(file.toPath());
            } catch (IOException e) {
                // A failed delete is only shown to the user; the refresh and the cleanup below
                // still run.
                RunwayUi.showException(Translator.translate("runway.msg.Could_not_delete_x", file.getAbsolutePath()), e);
            }
        }

        // Refreshing before the cleanup task means it reads the updated application list when it
        // builds its used sets.
        RunningRunwayAppManager.INSTANCE.resolveAvailableApplications();
        executeTasks(new ClearingUnusedArtifactsTask(this));
    }

    @Override
    protected void onFinished() {

    }

}
