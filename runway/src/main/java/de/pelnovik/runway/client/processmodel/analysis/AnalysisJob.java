/*
 * Runs one diagnostic collection for a running app. It creates a temporary directory and records
 * it in the shared AnalysisSetting, so every task writes there. It then runs a list of tasks
 * picked from that setting. When the job finishes, onFinished queues an AnalysisZipContentJob with
 * the same setting and process, which packs and removes the directory, so zipping happens only
 * after collection.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunwayProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisJob extends AbstractAnalysisJob {
    private static final Logger LOGGER = LogManager.getLogger(AnalysisJob.class);

    public AnalysisJob(AnalysisSetting analysisSetting, RunwayProcess runwayProcess) {
        super(Translator.translate("runway.ui.AnalysisDialog.Title"), analysisSetting, runwayProcess);
    }

    @Override
    public void doJob() {
        try {
            // Must come before the tasks are built, since they resolve their output files against
            // this directory; if it cannot be created, the job ends in error and no task is
            // started.
            getAnalysisSetting().setTempDirectory(Files.createTempDirectory("rnwysi"));
            LOGGER.atInfo().log("Collecting runway app information at {}", getAnalysisSetting().getTempDirectory());
        } catch (IOException e) {
            setStatusToError(Translator.translate("runway.msg.Could_not_create_temporary_directory"), e);
            return;
        }
        List<AbstractAnalysisTask> tasks = new ArrayList<>();
        tasks.add(new AnalysisSysInfosTask(this));
        if (getAnalysisSetting().isHeapDump()) {
            tasks.add(new AnalysisHeapDumpTask(this));
        }
        if (getAnalysisSetting().isThreadDump()) {
            tasks.add(new AnalysisThreadDumpTask(this));
        }
        // A recording length of 0 minutes or less means no flight recording: e.g. 1 adds the task
        // and 0 skips it.
        if (getAnalysisSetting().getFlightRecorderLengthMinutes()>=1) {
            tasks.add(new AnalysisFlightRecorderTask(this));
        }
        executeTasks(tasks);
    }

    @Override
    protected void onFinished() {
        // The follow-up job gets the same setting object, so it finds the temporary directory
        // created above.
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(new AnalysisZipContentJob(getAnalysisSetting(), getRunwayProcess()));
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }
}
