/*
 * Kills one process through the running-app manager, then blocks until the process is no longer
 * alive before forcing the step to finished. Any exception, including an interrupt during the
 * wait, sets the step to error with the exception attached.
 */
package de.pelnovik.runway.client.processmodel.processkilling;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.client.processmodel.ProcessingTask;

public class KillingProcessStep extends ProcessingStep<ProcessingTask> {

    private final RunwayProcess runwayProcess;

    public KillingProcessStep(ProcessingTask parentTask, RunwayProcess runwayProcess) {
        super(parentTask, Translator.translate("runway.taskdesc.KillingProcesses_X", runwayProcess.getRunwayApp().displayNameOrBaseUrl(), runwayProcess.getProcessId()), "", 1);
        this.runwayProcess = runwayProcess;
    }

    @Override
    public void doStep() {
        try {
            RunningRunwayAppManager.INSTANCE.killProcess(runwayProcess);
            // There is no timeout: if the process never exits, this thread polls once per second
            // indefinitely.
            while (runwayProcess.isAlive()) {
                Thread.sleep(1000);
            }
            // Forcing is used because completion depends on the process exit observed above, not
            // on progress updates.
            forcingStatusToFinished();
        } catch (Exception e) {
            setStatusToError(Translator.translate("runway.msg.Cannot_Kill_Process_x"), e);
        }
    }
}
