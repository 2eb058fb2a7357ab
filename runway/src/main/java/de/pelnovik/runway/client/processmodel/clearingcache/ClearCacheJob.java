/*
 * Builds clearing tasks from the selected options in a fixed order: runtimes, application data,
 * shortcuts. They start only once a task that kills all living processes has finished, which hands
 * over a callback for this. On finish the job refreshes both the available runtimes and the
 * available applications.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.client.processmodel.processkilling.KillingAllProcessesTask;

import java.util.ArrayList;
import java.util.List;

public class ClearCacheJob extends ProcessingJob<ProcessingTask> {



	/**
	 * Only membership is checked, so order and repeats in this list do not matter.
	 */
	private final List<ClearCacheOptionEnum> clearCacheOptionEnums;

	public ClearCacheJob(List<ClearCacheOptionEnum> clearCacheOptionEnums) {
		super(Translator.translate("runway.taskdesc.ClearCache"));
		this.clearCacheOptionEnums = clearCacheOptionEnums;

	}
	@Override
	public void doJob() {
		List<ProcessingTask> clearCacheTasks = new ArrayList<>();

		if (clearCacheOptionEnums.contains(ClearCacheOptionEnum.CLEAR_RUNTIMES)) {
			clearCacheTasks.add(new ClearCacheJavaRuntimesTask(this));
		}
		if (clearCacheOptionEnums.contains(ClearCacheOptionEnum.CLEAR_APPLICATION_DATA)) {
			clearCacheTasks.add(new  ClearCacheApplicationsDataTask(this));
		}
		if (clearCacheOptionEnums.contains(ClearCacheOptionEnum.CLEAR_APPLICATION_SHORTCUTS)) {
			clearCacheTasks.add(new  ClearCacheApplicationsShortCutTask(this));
		}
		// The clearing tasks are passed as a callback and started only after the kill task
		// finishes; with no option selected, that callback runs with an empty list.
		executeTasks(new KillingAllProcessesTask(this, () -> executeTasks(clearCacheTasks)));

	}
	@Override
	protected void onFinished() {
		JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
		RunningRunwayAppManager.INSTANCE.resolveAvailableApplications();
	}

}
