/*
 * Reacts to the exit of the operating-system process tracked by a RunwayProcess, accepting its
 * ProcessHandle. Handles with any other pid are ignored. An abnormal exit is logged, and the
 * process gets an error text taken from the tail of its stderr log file, or a translated fallback
 * message. A normal exit is logged and reported to RunningRunwayAppManager.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.helper.FileHelper;

import java.io.File;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;

public class OnExitProcessHandleConsumer implements Consumer<ProcessHandle> {
    private final RunwayProcess runwayProcess;

    public OnExitProcessHandleConsumer(RunwayProcess runwayProcess) {
        this.runwayProcess = runwayProcess;
    }

    @Override
    public void accept(ProcessHandle processHandle) {
        // Skips handles that belong to a different process than the one this consumer was created
        // for.
        if (this.runwayProcess.getProcessId() != processHandle.pid()) {
            return;
        }
        if (this.runwayProcess.abnormalExitValue()) {
            LogManager.getLogger(OnExitProcessHandleConsumer.class).warn("Process with " + this.runwayProcess.getLoggingUuid() + ", " + processHandle.pid() + "(" + System.identityHashCode(processHandle) + "), " + this.runwayProcess.getRunwayApp().renderTitle() + " was exited abnormally");
            File stdErrLoggingFile = RunwaySettingsManager.INSTANCE.getStdErrLoggingFile(this.runwayProcess);
            // Without an existing stderr file, the translated could-not-start message becomes the
            // error text.
            if (stdErrLoggingFile != null && stdErrLoggingFile.exists()) {
                String errorText = FileHelper.readLastPortionOfFile(stdErrLoggingFile).trim();
                LogManager.getLogger(OnExitProcessHandleConsumer.class).warn("Error text for process " + processHandle.pid() + " was \n" + errorText);
                this.runwayProcess.setErrorText(errorText);
            } else {
                LogManager.getLogger(OnExitProcessHandleConsumer.class).warn("No error text for process " + processHandle.pid());
                this.runwayProcess.setErrorText(Translator.translate("runway.msg.Could_not_start_application"));
            }
        } else {
            LogManager.getLogger(OnExitProcessHandleConsumer.class).info("Process with " + this.runwayProcess.getLoggingUuid() + ", " + processHandle.pid() + "(" + System.identityHashCode(processHandle) + "), " + this.runwayProcess.getRunwayApp().renderTitle() + " was exited normally");
            RunningRunwayAppManager.INSTANCE.processWasExited(this.runwayProcess);
        }
    }
}
