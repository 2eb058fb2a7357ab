/*
 * Kills a list of processes with one KillingProcessStep per process. When the task finishes, it
 * truncates old web apps, then runs an optional callback after a one-second pause. Finally it
 * marks the parent job finished.
 */
package de.pelnovik.runway.client.processmodel.processkilling;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.client.processmodel.ProcessingTask;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KillingProcessTask extends ProcessingTask<ProcessingStep, ProcessingJob> {
    private static final Logger LOGGER = LogManager.getLogger(KillingProcessTask.class);

    private final List<RunwayProcess> processesToKill;
    private final Runnable onFinished;

    public KillingProcessTask(ProcessingJob parentJob, List<RunwayProcess> processesToKill, Runnable onFinished) {
        // The description uses the first process's app name, or "" for an empty list, plus the
        // comma-joined ids; ids 12 and 34 give "12,34".
        super(parentJob, Translator.translate("runway.taskdesc.KillingProcesses_X",
                processesToKill.isEmpty() ? "" : processesToKill.get(0).getRunwayApp().displayNameOrBaseUrl(),
                processesToKill.stream().map(x -> "" + x.getProcessId()).collect(Collectors.joining(",")))
        );
        this.processesToKill = processesToKill;
        this.onFinished = onFinished;
    }

    @Override
    public void doTask() {
        // Each process gets its own step, so one failed kill errors only that step.
        executeSteps(processesToKill.stream().map(x -> new KillingProcessStep(this, x)).toArray(KillingProcessStep[]::new));
    }

    @Override
    protected void onFinished() {
        RunningRunwayAppManager.INSTANCE.truncateOldWebApps();

        // The one-second pause happens only when a callback is present.
        if (onFinished != null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOGGER.warn("Could not wait.... ", e);
            }
            onFinished.run();
        }
        // Unlike the cache-clearing tasks, this closes the parent job without checking whether
        // sibling tasks have finished.
        getParentJob().setStatusToFinished();
    }
}
