/*
 * Second stage of an analysis, queued by AnalysisJob once collection is done. It runs a single
 * AnalysisZipContentTask that zips the collected temporary directory into the file chosen in the
 * shared setting. Its own onFinished does nothing, because the task marks this job finished.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.manager.RunwayProcess;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisZipContentJob extends AbstractAnalysisJob {
    private static final Logger LOGGER = LogManager.getLogger(AnalysisZipContentJob.class);

    public AnalysisZipContentJob(AnalysisSetting analysisSetting, RunwayProcess runwayProcess) {
        super(Translator.translate("runway.taskdesc.analysis.copy"), analysisSetting, runwayProcess);
    }

    @Override
    public void doJob() {
        executeTasks(new AnalysisZipContentTask(this));
    }

    @Override
    protected void onFinished() {
        // nothing needed to be done here.
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }
}
