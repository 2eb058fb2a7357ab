/*
 * Fetches the living processes and runs one KillingProcessStep per process; with none it finishes
 * at once. When finished, it waits one second and then runs the optional callback, which
 * ClearCacheJob uses to start its clearing tasks.
 */
package de.pelnovik.runway.client.processmodel.processkilling;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KillingAllProcessesTask extends ProcessingTask<KillingProcessStep, ProcessingJob> {
	private static final Logger LOGGER = LogManager.getLogger(KillingAllProcessesTask.class);

	/**
	 * A Runnable to execute when this task has finished.
	 * A short sleep is made before it is run.
	 */
	private final Runnable onFinished;

	public KillingAllProcessesTask(ProcessingJob parentJob, Runnable onFinished) {
		super(parentJob, Translator.translate("runway.taskdesc.KillingAllProcesses"));
		this.onFinished = onFinished;
	}

	@Override
	protected void doTask() {
		List<RunwayProcess> processesToKill = RunningRunwayAppManager.INSTANCE.getLivingProcesses();
		if (processesToKill.isEmpty()) {
			setStatusToFinished();
		} else {
			// Each step receives this task as parent and one process to kill.
			executeSteps(processesToKill.stream().map(x -> new KillingProcessStep(this, x)).toArray(KillingProcessStep[]::new));
		}
	}
	@Override
	protected void onFinished() {
		// With a null callback the one-second wait is skipped as well.
		if (onFinished != null) {
			try {
				// This sleep blocks the thread that calls onFinished.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupted wait is only logged, and the callback below still runs.
				LOGGER.atWarn().withThrowable(e).log("Could not wait.... ");
			}
			onFinished.run();
		}
	}
}
