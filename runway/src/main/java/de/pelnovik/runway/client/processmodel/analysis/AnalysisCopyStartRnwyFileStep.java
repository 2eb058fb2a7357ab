/*
 * Writes the app's configuration as StartFile.rnwy into the analysis temp directory, first
 * deleting any older file of that name.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.model.RunwayAppSerializationHelper;

import java.nio.file.Files;
import java.nio.file.Path;

public class AnalysisCopyStartRnwyFileStep extends AbstractAnalysisStep {

	public AnalysisCopyStartRnwyFileStep(AnalysisSysInfosTask parentTask) {
		super(parentTask, Translator.translate("runway.stepdesc.CopyRnwy"), Translator.translate("runway.unit.file"), 1);
	}
	
	@Override
	public void doStep() {
		try {
			Path newPath = getAnalysisSetting().getTempDirectory().resolve("StartFile.rnwy");
			Files.deleteIfExists(newPath);
			RunwayAppSerializationHelper.marshalRunwayApp(getRunwayApp(), newPath.toFile());
		} catch(Exception e) {
			// A failed delete or write sets error status; the step is set finished in both cases.
			setStatusToError(Translator.translate("runway.msg.Could_not_create_start_file"), e);
		}
		setStatusToFinished();
	}

}
