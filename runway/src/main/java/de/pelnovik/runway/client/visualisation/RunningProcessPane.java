/*
 * Shows one running process as a row with its PID label and buttons for logging, optional analysis
 * and termination. Clicks go to the process manager, the logging pane, or an analysis dialog whose
 * validated settings become a job for the jobs manager. A listener on the process's error text
 * toggles the "error" CSS pseudo-class, so styling follows whether an error is present. The
 * process property holds that listener, so detachListeners should be called when the row is
 * discarded. Equality and hashing depend only on the wrapped process, so two rows for the same
 * process compare equal.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.analysis.AnalysisDialog;
import de.pelnovik.runway.client.analysis.AnalysisSetting;
import de.pelnovik.runway.client.helper.Dialogs;
import de.pelnovik.runway.client.manager.NonExistingProcessHandle;
import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.processmodel.analysis.AnalysisJob;
import de.pelnovik.runway.helper.StringHelper;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class RunningProcessPane extends HBox {

    private static final Logger LOGGER = LogManager.getLogger(RunningProcessPane.class);

    private final RunwayProcess runwayProcess;
    private final Label labelPid = new Label();
    private final Button buttonTerminate = new Button();

    private final Button buttonAnalysis = new Button();

    private final Button buttonLogging = new Button();

    private final LoggingPane loggingPane;

    private final HBox paneButtons = new HBox();

    /**
     * Kept in a field so that detachListeners can remove this exact listener instance.
     */
    private final ChangeListener<String> errorTextListenerForDecoration;

    PseudoClass pseudoClassError = PseudoClass.getPseudoClass("error");

    public RunningProcessPane(RunwayProcess runwayProcess) {
        VBox.setMargin(this,new Insets(4,0,0,0));
        this.getStyleClass().add("app-process-container");
        this.runwayProcess = runwayProcess;
        labelPid.setText(Translator.translate("runway.ui.ProcessInfo.Pid") + ": " + runwayProcess.getProcessId());
        this.labelPid.getStyleClass().add("app-process-pid");
        this.loggingPane = LoggingPane.construct(runwayProcess);
        paneButtons.setAlignment(Pos.BOTTOM_RIGHT);
        paneButtons.setSpacing(5);
        // The analysis button appears only when the RUNWAY_ANALYSIS environment variable equals
        // "true" in any letter case, e.g. "TRUE"; otherwise only logging and terminate are shown.
        if(System.getenv("RUNWAY_ANALYSIS") != null && "true".equalsIgnoreCase(System.getenv("RUNWAY_ANALYSIS"))) {
            paneButtons.getChildren().addAll(buttonLogging, buttonAnalysis, buttonTerminate);
        } else {
            paneButtons.getChildren().addAll(buttonLogging, buttonTerminate);
        }
        ButtonHelper.decorateSimpleButton(buttonTerminate, "remove", null);
        buttonTerminate.setOnMouseClicked(event -> {
            // The process is killed only after the user confirms the translated question.
            RunwayUi.askUserConfirmation(Translator.translate("runway.msg.Ask_For_terminate_application"), () -> RunningRunwayAppManager.INSTANCE.killProcess(runwayProcess));
        });
        ButtonHelper.decorateSimpleButton(buttonLogging, "logging", null);
        buttonLogging.setOnMouseClicked(event -> {
            loggingPane.show();
            // The pane is shown first, and the log is reloaded on a later pass of the FX event
            // queue.
            Platform.runLater(loggingPane::reloadLog);
        });
        ButtonHelper.decorateSimpleButton(buttonAnalysis, "analysis", null);
        buttonAnalysis.setOnMouseClicked(event -> {
            // Deferred with runLater so the blocking showAndWait of the analysis dialog runs
            // outside this mouse handler.
            Platform.runLater(this::buttonAnalyzeClicked);
        });
        HBox.setHgrow(labelPid, Priority.ALWAYS);
        HBox.setHgrow(paneButtons, Priority.SOMETIMES);
        this.getChildren().addAll(labelPid, paneButtons);
        // A process without a real OS handle cannot be killed, so terminate is disabled.
        if(runwayProcess.getProcessHandle() instanceof NonExistingProcessHandle) {
            buttonTerminate.setDisable(true);
        }
        // A left click shows the process error text, only when it is non-empty.
        this.setOnMouseClicked(ButtonHelper.filterOnlyRightClick(event -> {
            if(!StringHelper.isEmpty(runwayProcess.getErrorText()))
                RunwayUi.showException(runwayProcess.getErrorText(), null);
        }));
        // The arguments are suppliers, so PID lookups and title rendering run only if INFO logging
        // is enabled.
        LOGGER.atInfo().log("Creating text for {}, {}({}), {}", runwayProcess::getLoggingUuid, ()->runwayProcess.getProcessHandle().pid(), ()->System.identityHashCode(runwayProcess.getProcessHandle()),
                ()->runwayProcess.getRunwayApp().renderTitle());

        errorTextListenerForDecoration = (observable, oldV, newV) -> {
            LOGGER.atInfo().log("Error text for {}, {}({}), {} from {} -> {}", runwayProcess::getLoggingUuid, ()->runwayProcess.getProcessHandle().pid(),
                    ()->System.identityHashCode(runwayProcess.getProcessHandle()), ()->runwayProcess.getRunwayApp().renderTitle(),()->errorTextDebug(oldV), () -> errorTextDebug(newV));
            // Null or empty text clears the pseudo-class, and any non-empty text sets it.
            pseudoClassStateChanged(pseudoClassError, !StringHelper.isEmpty(newV));
        };
        runwayProcess.errorTextProperty().addListener(errorTextListenerForDecoration);
    }

    private void buttonAnalyzeClicked() {
        AnalysisSetting analysisSetting = new AnalysisDialog(runwayProcess.getRunwayApp()).showAndWait().orElse(null);
        if(analysisSetting == null) return;
        // Rejects a missing target file, a bare file name with no parent, or a parent directory
        // that does not exist, e.g. /tmp/missing/out.zip when /tmp/missing is absent.
        if(analysisSetting.getFileToSave() == null || analysisSetting.getFileToSave().getParentFile() == null || !analysisSetting.getFileToSave().getParentFile().exists()) {
            Dialogs.inform(Translator.translate("runway.ui.AnalysisDialog.FileInvalid"));
            return;
        }
        // A validated setting becomes an AnalysisJob bound to this process and is filed with the
        // jobs manager.
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(new AnalysisJob(analysisSetting, runwayProcess));
    }

    public void detachListeners() {
        runwayProcess.errorTextProperty().removeListener(errorTextListenerForDecoration);
    }

    /**
     * Logs only the length of the error text, or <NULL>, and never its content; for example, a
     * 42-character message logs as 42.
     */
    private String errorTextDebug(String errorText) {
        if(errorText == null) return "<NULL>";
        return "" + errorText.length();
    }

    public RunwayProcess getRunwayProcess() {
        return runwayProcess;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunningProcessPane that = (RunningProcessPane) o;
        return runwayProcess.equals(that.runwayProcess);
    }

    @Override
    public int hashCode() {
        return Objects.hash(runwayProcess);
    }
}
