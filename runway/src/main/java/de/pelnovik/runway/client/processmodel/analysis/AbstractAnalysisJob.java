/*
 * Base for analysis jobs: it holds the analysis settings, the target process and one
 * ProcessDebugInfo built from that process at construction. Tasks and their steps reach these
 * objects through their parent-job reference, so every task of a job shares the same instances.
 * Subclasses supply the logger.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.analysis.ProcessDebugInfo;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.model.RunwayApp;

import org.apache.logging.log4j.Logger;

public abstract class AbstractAnalysisJob extends ProcessingJob<AbstractAnalysisTask>{

	private final AnalysisSetting analysisSetting;
	
	private final RunwayProcess runwayProcess;
	
	private final ProcessDebugInfo processDebugInfo;
	
	protected AbstractAnalysisJob(String text, AnalysisSetting analysisSetting, RunwayProcess runwayProcess) {
		super(text);
		this.analysisSetting = analysisSetting;
		this.runwayProcess = runwayProcess;
		this.processDebugInfo = new ProcessDebugInfo(runwayProcess);
	}
	
	protected abstract Logger logger();

	/**
	 * @return the analysisSetting
	 */
	protected final AnalysisSetting getAnalysisSetting() {
		return analysisSetting;
	}

	/**
	 * @return the runwayProcess
	 */
	protected final RunwayProcess getRunwayProcess() {
		return runwayProcess;
	}

	protected final RunwayApp getRunwayApp() {
		return runwayProcess.getRunwayApp();
	}
	
	protected ProcessDebugInfo getProcessDebugInfo() {
		return processDebugInfo;
	}
	
}
