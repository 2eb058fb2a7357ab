/*
 * Base for analysis tasks. Settings, process, app and debug info come from the parent
 * AbstractAnalysisJob, and the job is marked finished once all its tasks are finished.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.analysis.ProcessDebugInfo;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.model.RunwayApp;

import org.apache.logging.log4j.Logger;

public abstract class AbstractAnalysisTask extends ProcessingTask<AbstractAnalysisStep, AbstractAnalysisJob> {

	protected AbstractAnalysisTask(AbstractAnalysisJob analysisJob, String text) {
		super(analysisJob, text);
	}

	protected abstract Logger logger();
	
	protected final AnalysisSetting getAnalysisSetting() {
		return getParentJob().getAnalysisSetting();
	}
	
	protected final RunwayProcess getRunwayProcess() {
		return getParentJob().getRunwayProcess();
	}

	protected final RunwayApp getRunwayApp() {
		return getParentJob().getRunwayApp();
	}
	
	protected final ProcessDebugInfo getProcessDebugInfo() {
		return getParentJob().getProcessDebugInfo();
	}
	
	@Override
	protected void onFinished() {
		// check if all other tasks are finished and update parent job to finished
		if(getParentJob().containsOnlyFinishedTasks()) {
			getParentJob().setStatusToFinished();
		}
	}
}
