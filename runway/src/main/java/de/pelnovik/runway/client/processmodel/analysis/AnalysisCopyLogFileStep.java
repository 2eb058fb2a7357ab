/*
 * Copies the listed log files into the analysis temp directory, keeping their file names and
 * overwriting files already there.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class AnalysisCopyLogFileStep extends AbstractAnalysisStep{

	private final List<Path> logFiles;
	
	public AnalysisCopyLogFileStep(AnalysisSysInfosTask parentTask, List<Path> logFiles) {
		super(parentTask, Translator.translate("runway.stepdesc.CopyLogFiles"), Translator.translate("runway.unit.file"), logFiles.size());
		this.logFiles = logFiles;
	}

	@Override
	public void doStep() {
		Path curFile = null;
		try {
			for(Path logFile : this.logFiles) {
				curFile = logFile;
				// Paths that are not regular files, such as missing ones, are not copied but still
				// count toward progress.
				if(Files.isRegularFile(logFile)) {
					Path targetFilePath = getAnalysisSetting().getTempDirectory().resolve(logFile.getFileName());
					Files.copy(logFile, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
				}
				// Each listed path adds one, so progress ends at logFiles.size(), the maximum
				// given at construction.
				setCurValue(getCurValue() + 1);
			}
		} catch(Exception e) {
			// The loop stops at the first failing copy, and curFile names that file; the step is
			// still set finished afterwards.
			setStatusToError(Translator.translate("runway.msg.Could_not_copy_file_x_to_y", curFile, getAnalysisSetting().getTempDirectory()), e);
		}
		setStatusToFinished();
	}

}
