/*
 * Packs the analysis results. After short pauses, it copies the client's own logging.log from the
 * application data root into the temporary directory, zips the whole directory into the target
 * file from the setting, and deletes the directory. A failed copy or zip sets an error, but the
 * later stages still run; a failed delete is only logged. onFinished marks the parent job finished
 * once all of its tasks are finished.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.ZipHelper;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisZipContentTask extends AbstractAnalysisTask {
    private static Logger LOGGER = LogManager.getLogger(AnalysisZipContentTask.class);

    public AnalysisZipContentTask(AnalysisZipContentJob analysisJob) {
        super(analysisJob, Translator.translate("runway.taskdesc.analysis.copy"));
    }

    @Override
    protected void doTask() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.atWarn().log("Could not wait.... ");
        }
        // put current runway log into diagnostics.
        Path loggingLogFile = getAnalysisSetting().getTempDirectory().resolve("logging.log");
        try {
            // The copy happens before zipping so the client's log, including entries written
            // during the analysis, ends up in the archive; an existing copy is replaced.
            File defaultRunwayLogFile = new File(RunwaySettingsManager.INSTANCE.getApplicationDataRoot(),"logging.log");
            if (defaultRunwayLogFile.exists()) {
                Files.copy(defaultRunwayLogFile.toPath(), loggingLogFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.atWarn().log("Could not find default logging file at {} ",defaultRunwayLogFile);
            }
        } catch (IOException e) {
            setStatusToError(Translator.translate("runway.msg.Could_not_create_file", loggingLogFile), e);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.atWarn().log("Could not wait.... ");
        }

        // zip all collected files
        try {
            // Zips everything the collection tasks and the copy above wrote, using the directory
            // created by AnalysisJob.
            ZipHelper.zipDirectory(getAnalysisSetting().getTempDirectory(),getAnalysisSetting().getFileToSave().toPath());
        } catch (IOException e) {
            setStatusToError(Translator.translate("runway.msg.Could_not_create_file", getAnalysisSetting().getFileToSave()), e);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.atWarn().log("Could not wait.... ");
        }
        // cleanup
        try {
            // Runs after zipping, since the archive is built from this directory; a leftover
            // directory does not fail the task.
            FileHelper.deleteWholeDirectoryTree(getAnalysisSetting().getTempDirectory(),null,null);
        } catch (Exception e) {
            LOGGER.atWarn().withThrowable(e).log("Could not remove temporary directory for information analysis at "+getAnalysisSetting().getTempDirectory());
        }
        setStatusToFinished();
    }

    @Override
    protected void onFinished() {
        // Only a finish that leaves every task of the job finished finishes the job; this job has
        // just one task.
        if (getParentJob().containsOnlyFinishedTasks()) {
            getParentJob().setStatusToFinished();
        }
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }
}
