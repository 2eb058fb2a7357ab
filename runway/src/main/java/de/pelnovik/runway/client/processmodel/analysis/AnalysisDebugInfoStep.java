/*
 * Saves the job's shared debug info into the analysis temp directory as a single step with a
 * progress maximum of 1.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;

import java.io.File;

public class AnalysisDebugInfoStep extends AbstractAnalysisStep {

	public AnalysisDebugInfoStep(AnalysisSysInfosTask parentTask) {
		super(parentTask, Translator.translate("runway.stepdesc.DebugInfo"), Translator.translate("runway.unit.file"), 1);
	}

	@Override
	public void doStep() {
		try {
			getProcessDebugInfo()
			.saveAsFile(getAnalysisSetting().getTempDirectory());
		} catch(Exception e) {
			// The message names SysInfos.txt in the temp directory as the file that could not be
			// created.
			setStatusToError(Translator.translate("runway.msg.Could_not_create_file", getAnalysisSetting().getTempDirectory().toAbsolutePath() + File.separator + "SysInfos.txt"), e);
		}
		setStatusToFinished();
	}

}
