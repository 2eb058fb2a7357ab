/*
 * Base for analysis steps. Each getter forwards to the parent task, which forwards in turn to its
 * job, so a step sees the same settings, process, app and debug info as every other part of that
 * job. The constructor hands ProcessingStep the parent task, the step text, the progress unit and
 * the maximum progress value.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.analysis.ProcessDebugInfo;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.model.RunwayApp;

public abstract class AbstractAnalysisStep extends ProcessingStep<AbstractAnalysisTask> {

	protected AbstractAnalysisStep(AbstractAnalysisTask parentTask, String text, String unit, int maxValue) {
		super(parentTask, text, unit, maxValue);
	}
	
	protected final AnalysisSetting getAnalysisSetting() {
		return getParentTask().getAnalysisSetting();
	}
	
	protected final RunwayProcess getRunwayProcess() {
		return getParentTask().getRunwayProcess();
	}

	protected final RunwayApp getRunwayApp() {
		return getParentTask().getRunwayApp();		
	}
	
	protected final ProcessDebugInfo getProcessDebugInfo() {
		return getParentTask().getProcessDebugInfo();
	}
	
}
