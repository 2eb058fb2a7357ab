/*
 * Base class for bootstrap steps, each a processing step owned by a BootstrapTask; subclasses
 * reach the shared RunwayApp through that task's parent job.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.model.RunwayApp;

public abstract class BootstrapStep extends ProcessingStep<BootstrapTask<? extends BootstrapStep>> {

    BootstrapStep(BootstrapTask parentTask, String text, String unit, int maxValue) {
        super(parentTask, text, unit, maxValue);
    }


    protected RunwayApp runwayApp() {
        return this.getParentTask().getParentJob().getRunwayApp();
    }
}
