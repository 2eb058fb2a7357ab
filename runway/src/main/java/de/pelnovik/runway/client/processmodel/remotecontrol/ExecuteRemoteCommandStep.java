/*
 * Runs one command on one RunwayProcess over JMX, counted as a single unit of progress. doStep
 * opens a JMX connection through JmxHelper with executeCommand as the callback. That callback
 * invokes the executeCommand operation of the RunwayCommandsMBean with the parent task's command
 * and argument map.
 */
package de.pelnovik.runway.client.processmodel.remotecontrol;

import de.pelnovik.runway.applicationlib.RunwayCommandsMBean;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.JmxHelper;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.model.RunwayRuntimeException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ExecuteRemoteCommandStep extends ProcessingStep<ExecuteRemoteCommandTask> {

    private final RunwayProcess runwayProcess;

    public ExecuteRemoteCommandStep(ExecuteRemoteCommandTask executeRemoteCommandTask, RunwayProcess runwayProcess) {
        super(executeRemoteCommandTask,
                Translator.translate(
                        "runway.msg.Executing_command_on",
                        executeRemoteCommandTask.getCommand(),
                        "" + runwayProcess.getProcessId()
                ),
                Translator.translate("runway.unit.processes"),
                1
        );
        this.runwayProcess = runwayProcess;
    }

    @Override
    public void doStep() {
        try {
            // Progress reaches 1 of 1 only when the call returns without throwing; any exception
            // becomes an error status naming the command and the process id.
            JmxHelper.onJmx(this::executeCommand, runwayProcess);
            setCurValue(1);
        } catch (Exception e) {
            setStatusToError(
                    Translator.translate("runway.msg.Could_not_execute_command_for_process", getParentTask().getCommand(), runwayProcess.getProcessId()),
                    e);
        }
        // Reached on both the success path and the error path.
        setStatusToFinished();
    }

    private void executeCommand(MBeanServerConnection mBeanServerConnection) {
        try {
            ObjectName mbeanName = new ObjectName("de.pelnovik.runway:type=RunwayCommandsMBean");
            // JMX uses the signature array to identify the operation, so the two arguments must
            // stay in the order that PARAMETER_TYPES declares.
            mBeanServerConnection.invoke(mbeanName, "executeCommand", new Object[]{getParentTask().getCommand(), getParentTask().getArguments()}, RunwayCommandsMBean.PARAMETER_TYPES);
        } catch (Exception e) {
            // The wrapped message adds the logging uuid and the JMX port, which the error status
            // in doStep does not show.
            throw new RunwayRuntimeException("Could not execute command '" + getParentTask().getCommand()
                    + "' via jmx to process with id " + runwayProcess.getProcessId()
                    + ", uuid " + runwayProcess.getLoggingUuid()
                    + " and jmx port " + runwayProcess.getJmxPort(),
                    e);
        }
    }
}
