package de.pelnovik.runway.client.processmodel.remotecontrol;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.JmxHelper;
import de.pelnovik.runway.client.manager.LocalDevelopmentProcess;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.model.RunwayApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExecuteRemoteCommandTask extends ProcessingTask<ExecuteRemoteCommandStep, ExecuteRemoteCommandJob> {

    private final String command;
    private final RunwayApp runwayApp;
    private final HashMap<String, String> arguments;

    public ExecuteRemoteCommandTask(ExecuteRemoteCommandJob parentJob, RunwayApp runwayApp, String command,HashMap<String, String> arguments) {
        super(parentJob, Translator.translate("runway.taskdesc.ExecuteRemoteCommand"));
        this.runwayApp = runwayApp;
        this.command = command;
        this.arguments = arguments;
    }

    @Override
    protected void doTask() {
        List<RunwayProcess> processesForApp = new ArrayList<>();
        // Only processes reporting isAlive are kept; dead processes registered for the same base
        // URL are dropped here.
        RunningRunwayAppManager.INSTANCE.getProcessesForApp(runwayApp.getBaseUrl())
                .stream()
                .filter(RunwayProcess::isAlive)
                .forEach(processesForApp::add);
        if (processesForApp.isEmpty() && (
                runwayApp.getBaseUrl().startsWith("http://localhost") ||
                        runwayApp.getBaseUrl().startsWith("https://localhost") ||
                        runwayApp.getBaseUrl().startsWith("http://127.0.0.1") ||
                        runwayApp.getBaseUrl().startsWith("https://127.0.0.1")
        )) {
            //could be a locally started development process, so look it up via its runway control
            LocalDevelopmentProcess localDevelopmentProcess = new LocalDevelopmentProcess(runwayApp);
            // If the probe fails the list stays empty and no step is built below. The task then
            // ends with the no-running-applications error rather than the not-started-yet error.
            if (JmxHelper.isRunwayControlActive(localDevelopmentProcess)) {
                processesForApp.add(localDevelopmentProcess);
            }
        } else if (processesForApp.isEmpty()) {
            setStatusToError(Translator.translate("runway.msg.Application_not_started_yet", runwayApp.getBaseUrl()), null);
            return;
        }
        boolean foundProcess = false;
        List<ExecuteRemoteCommandStep> steps = new ArrayList<>();
        for (RunwayProcess runwayProcess : processesForApp) {
            // A process without a positive JMX port cannot be reached by a step, so it is skipped;
            // for example, two live processes with ports 0 and 9010 yield one step.
            if (runwayProcess.isAlive() && runwayProcess.getJmxPort() > 0) {
                steps.add(new ExecuteRemoteCommandStep(this, runwayProcess));
                foundProcess = true;
            }
        }
        // Called even with an empty array; the error below is set afterwards.
        executeSteps(steps.toArray(ExecuteRemoteCommandStep[]::new));
        if (!foundProcess) {
            setStatusToError(Translator.translate("runway.msg.No_running_applications_with_baseUrl", runwayApp.getBaseUrl()), null);
        }
    }

    @Override
    protected void onFinished() {
        if (getParentJob().containsOnlyFinishedTasks()) {
            getParentJob().setStatusToFinished();
        }
    }

    public RunwayApp getRunwayApp() {
        return runwayApp;
    }

    public String getCommand() {
        return command;
    }

    public HashMap<String, String> getArguments() {
        return arguments;
    }
}
