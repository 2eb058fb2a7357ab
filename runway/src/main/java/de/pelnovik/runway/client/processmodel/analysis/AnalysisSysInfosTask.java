/*
 * Collects general information about the app. It gathers the regular files directly inside the
 * app's logging directory, then runs three steps that copy the start file, copy those log files
 * and write debug information. Subdirectories of the logging directory are not descended into.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisSysInfosTask  extends AbstractAnalysisTask {
    private static Logger LOGGER = LogManager.getLogger(AnalysisSysInfosTask.class);

    public AnalysisSysInfosTask(AnalysisJob analysisJob) {
        super(analysisJob,Translator.translate("runway.taskdesc.SysInfos"));
    }

    @Override
    protected void doTask() {
        File loggingDirectory = RunwaySettingsManager.INSTANCE.getLoggingDirectory(getRunwayApp());
        List<Path> logFiles = new ArrayList<>();
        try (DirectoryStream<Path> logDirStream = Files.newDirectoryStream(loggingDirectory.toPath())) {
            for (var curLogFile : logDirStream) {
                // Only plain files are kept; directories and other entries are skipped.
                if (Files.isRegularFile(curLogFile)) {
                    logFiles.add(curLogFile);
                }
            }
        } catch (IOException e) {
            // A listing failure marks the task as failed but does not stop it: the steps still run
            // with whatever files were gathered, possibly none.
            setStatusToError(Translator.translate("runway.msg.Could_not_list_log_files", loggingDirectory), e);
        }
        executeSteps(false,new AnalysisCopyStartRnwyFileStep(this),
                new AnalysisCopyLogFileStep(this,logFiles),
                new AnalysisDebugInfoStep(this));
    }
    @Override
    protected Logger logger() {
        return LOGGER;
    }
}
