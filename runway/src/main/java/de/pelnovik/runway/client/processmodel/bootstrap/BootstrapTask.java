/*
 * Base class for bootstrap tasks owned by a BootstrapJob; when a task finishes and the job holds
 * only finished tasks, it starts a StartingClientTask.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.model.RunwayApp;

public abstract class BootstrapTask<T extends BootstrapStep> extends ProcessingTask<T, BootstrapJob> {

    BootstrapTask(BootstrapJob bootstrapJob, String taskName) {
        super(bootstrapJob, taskName);
    }

    public RunwayApp runwayApp() {
        return this.getParentJob().getRunwayApp();
    }

    @Override
    protected void onFinished() {
        // The instanceof check keeps a finishing StartingClientTask from queuing another
        // StartingClientTask each time it completes.
        if (this.getParentJob().containsOnlyFinishedTasks() && !(this instanceof StartingClientTask)) {
            this.getParentJob().executeTasks(new StartingClientTask(this.getParentJob()));
        }

    }
}
