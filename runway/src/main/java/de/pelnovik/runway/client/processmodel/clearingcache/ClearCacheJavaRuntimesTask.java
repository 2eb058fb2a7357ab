/*
 * Gathers runtime root directories three levels below the runtimes base directory and runs one
 * ClearRuntimeDirectoryStep for each. With nothing found it finishes at once. When finished, it
 * refreshes the available runtimes and finishes the parent job only when all of that job's tasks
 * have finished.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.helper.FileHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ClearCacheJavaRuntimesTask extends ProcessingTask<ClearCacheDirectoryStep, ProcessingJob> {

	public ClearCacheJavaRuntimesTask(ProcessingJob parentJob) {
		super(parentJob, Translator.translate("runway.taskdesc.ClearJavaRuntimes"));
	}
	@Override
	protected void doTask() {
		// A set so that a directory listed twice gets only one step.
		Set<File> allRuntimeRootDirectories = new HashSet<>();
		File[] runtimeDirectoriesFirstLevel = RunwaySettingsManager.INSTANCE.composeRuntimesBaseDirectory().listFiles();
		// File.listFiles returns null when the base is not a directory or cannot be read; an empty
		// array stands in for it so the loops run zero times.
		if (runtimeDirectoriesFirstLevel==null) {
			runtimeDirectoriesFirstLevel = new File[0];
		}
		for (File curRuntimeDirectoryFirstLevel : runtimeDirectoriesFirstLevel) {
			for (File curRuntimeDirectorySecondLevel : FileHelper.listFiles(curRuntimeDirectoryFirstLevel, true)) {
				allRuntimeRootDirectories.addAll(FileHelper.listFiles(curRuntimeDirectorySecondLevel, true));
			}
		}
		// Without roots there are no steps to run, so the task finishes directly.
		if (allRuntimeRootDirectories.isEmpty()) {
			setStatusToFinished();
		} else {
            executeSteps(
            		allRuntimeRootDirectories.stream().map(x -> new ClearRuntimeDirectoryStep(this, x.getName(), x)).toArray(ClearRuntimeDirectoryStep[]::new));
		}
	}
	@Override
	protected void onFinished() {
		JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
		// The job can also hold application data and shortcut tasks, so it finishes only once none
		// of them is still pending.
		if (getParentJob().containsOnlyFinishedTasks()) {
			getParentJob().setStatusToFinished();
		}
	}
}
