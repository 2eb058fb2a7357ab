package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;

import java.net.URI;

/**
 * This class represents a task for downloading the journal.
 */
public class DownloadBootstrapJournalTask extends BootstrapTask<DownloadBootstrapJournalStep> {

    /**
     * The target of the runway file
     */
    private final URI remoteRnwyFile;

    /**
     * Constructor
     * @param bootstrapJob The parent job
     */
    public DownloadBootstrapJournalTask(BootstrapJob bootstrapJob) {
        super(bootstrapJob, Translator.translate("runway.taskdesc.DownloadBootstrapJournal"));
        try {
            // The base URL is used as is, with "/journal.rnwy" appended. A base URL ending in "/"
            // therefore yields "//journal.rnwy".
            this.remoteRnwyFile = URI.create(bootstrapJob.getRunwayApp().getBaseUrl() + "/journal.rnwy");
        } catch (Exception e) {
            // URI.create throws IllegalArgumentException on invalid syntax. The user is told, and
            // the rethrow prevents a task without a target from being built.
            RunwayUi.showException(Translator.translate("runway.msg.Invalid_URL", runwayApp().getBaseUrl()), e);
            throw e;
        }
    }

    /**
     * Adds the step of downloading the journal
     */
    @Override
    protected void doTask() {
        executeSteps(new DownloadBootstrapJournalStep[]{
                new DownloadBootstrapJournalStep(this, remoteRnwyFile)
        });
    }

    /**
     * Finalize the task by adding the runtime check.
     */
    @Override
    protected void onFinished() {
        // Queued only after the journal was merged. The runtime check comes before the library
        // check, and both read the merged app data.
        getParentJob().executeTasks(new BootstrapTask[]{
                new CheckJavaRuntimeVersionTask(getParentJob()),
                new CheckLibrariesTask(getParentJob())
        });
    }

}
