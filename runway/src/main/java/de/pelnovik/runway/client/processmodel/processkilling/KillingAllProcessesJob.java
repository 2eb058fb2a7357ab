/*
 * Runs a single KillingAllProcessesTask and passes it this job's setStatusToFinished as its
 * completion callback. The job therefore finishes only when the task calls back, which is why
 * onFinished has nothing to do.
 */
package de.pelnovik.runway.client.processmodel.processkilling;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingJob;

public class KillingAllProcessesJob extends ProcessingJob<KillingAllProcessesTask> {

    public KillingAllProcessesJob() {
        super(Translator.translate("runway.taskdesc.KillingAllProcesses"));
    }

    @Override
    public void doJob() {
        executeTasks(new KillingAllProcessesTask(this, this::setStatusToFinished));
    }

    @Override
    protected void onFinished() {

    }
}
