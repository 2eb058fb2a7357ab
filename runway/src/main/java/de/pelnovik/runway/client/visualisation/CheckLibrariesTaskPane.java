/*
 * Displays the progress of a CheckLibrariesTask: a bar for libraries checked, a bar for the
 * current download, and a growing list of panes for failed downloads. The task's download-switched
 * callback is moved onto the FX thread with Platform.runLater and handled by actualizeView. That
 * method moves the progress listener from the previous step to the new one, updates counter and
 * labels, and adds a StepPane once per failed step.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.bootstrap.AbstractDownloadLibraryStep;
import de.pelnovik.runway.client.processmodel.bootstrap.CheckLibrariesTask;

import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CheckLibrariesTaskPane extends VBox implements ProcessingVisualisationPane {
    private final CheckLibrariesTask processingTask;
    private final Label labelText = new Label();
    private final Label labelCounter = new Label();
    private final AnchorPane paneProgressBars = new AnchorPane();
    /**
     * Starts full; the constructor resets it to 0 before it is shown.
     */
    private final ProgressBar progressBarTotal = new ProgressBar(1);
    private final Label labelCurrentDownload = new Label();
    private final ProgressBar progressBarCurrentDownload = new ProgressBar(1);
    private final VBox containerErrorSteps = new VBox();
    /**
     * Keyed by step so repeated callbacks listing the same failed step reuse its pane instead of
     * adding another; panes are only ever added.
     */
    private final HashMap<AbstractDownloadLibraryStep, StepPane> errorStepsPaneIndex = new HashMap<>();
    /**
     * The step whose curValue property the listener is attached to; the listener reads it, not its
     * own arguments.
     */
    private AbstractDownloadLibraryStep currentDownloadStep = null;
    /**
     * Ignores its arguments, so it can be called with nulls to force a refresh; the double casts
     * avoid integer division, e.g. 512 of 2048 gives 0.25 rather than 0.
     */
    private final ChangeListener<Number> updateCurrentFileProgressListener = (observable, oldValue, newValue) -> progressBarCurrentDownload.setProgress((double) currentDownloadStep.getCurValue() / (double) currentDownloadStep.getMaxValue());

    public CheckLibrariesTaskPane(CheckLibrariesTask processingTask) {
        this.getStyleClass().addAll("pane-task", "pane-process-entity");

        this.processingTask = processingTask;

        VBox.setVgrow(labelText, Priority.ALWAYS);
        VBox.setVgrow(containerErrorSteps, Priority.ALWAYS);

        VBox.setVgrow(paneProgressBars, Priority.ALWAYS);

        progressBarTotal.setProgress(0.0);
        // The anchors stack the layout: the total bar at 0 with the counter label over it at 3,
        // the download bar at 26 with its label over it at 29.
        AnchorPane.setTopAnchor(progressBarTotal, 0d);
        AnchorPane.setLeftAnchor(progressBarTotal, 0d);
        AnchorPane.setRightAnchor(progressBarTotal, 0d);

        labelCounter.getStyleClass().add("label-step-name");
        AnchorPane.setTopAnchor(labelCounter, 3d);
        AnchorPane.setLeftAnchor(labelCounter, 10d);
        AnchorPane.setRightAnchor(labelCounter, 0d);

        progressBarCurrentDownload.setProgress(0.0);
        AnchorPane.setTopAnchor(progressBarCurrentDownload, 26d);
        AnchorPane.setLeftAnchor(progressBarCurrentDownload, 0d);
        AnchorPane.setRightAnchor(progressBarCurrentDownload, 0d);

        labelCurrentDownload.getStyleClass().add("label-step-name");
        AnchorPane.setTopAnchor(labelCurrentDownload, 29d);
        AnchorPane.setLeftAnchor(labelCurrentDownload, 10d);
        AnchorPane.setRightAnchor(labelCurrentDownload, 0d);

        // paneProgressBars is left empty here, so no bars show until the first callback.
        this.getChildren().addAll(labelText, paneProgressBars, containerErrorSteps);

        init(this, labelText, processingTask);

        // The callback may arrive on a non-FX thread, so the view update is queued onto the FX
        // thread.
        processingTask.setOnDownloadSwitched((errorDownloads, currentDownloadStep) -> Platform.runLater(() -> actualizeView(errorDownloads, currentDownloadStep)));
    }

    private void actualizeView(List<AbstractDownloadLibraryStep> errorDownloads, AbstractDownloadLibraryStep currentDownloadStep) {
        // The bars are inserted on the first callback only; adding the same nodes to the parent
        // again would be rejected as duplicate children.
        if (paneProgressBars.getChildren().isEmpty()) {
            paneProgressBars.getChildren().addAll(progressBarTotal, labelCounter, progressBarCurrentDownload, labelCurrentDownload);
        }
        // Detach from the previous step first so its later progress no longer drives the
        // current-download bar.
        if (this.currentDownloadStep != null) {
            this.currentDownloadStep.curValueProperty().removeListener(updateCurrentFileProgressListener);
        }
        // A null current step means no download is running any more, so the total bar is shown
        // full.
        if (currentDownloadStep == null) {
            progressBarTotal.setProgress(1);
        } else {
            this.currentDownloadStep = currentDownloadStep;
            currentDownloadStep.curValueProperty().addListener(updateCurrentFileProgressListener);
            // Refresh at once so the bar shows the new step's current value before its first
            // change.
            updateCurrentFileProgressListener.changed(null, null, null);

            // E.g. 3 checked of 12 gives "… 3/12" here and a total progress of 0.25 on the next
            // line.
            labelCounter.setText(Translator.translate("runway.msg.Library") + " " + processingTask.getLibsChecked() + "/" + processingTask.getLibsToCheck());
            progressBarTotal.setProgress((double) processingTask.getLibsChecked() / (double) processingTask.getLibsToCheck());
            labelCurrentDownload.setText(currentDownloadStep.getText());
        }

        if (errorDownloads != null && !errorDownloads.isEmpty()) {
            for (AbstractDownloadLibraryStep downloadStep : errorDownloads) {
                StepPane curStepPane = errorStepsPaneIndex.get(downloadStep);
                if (curStepPane == null) {
                    curStepPane = new StepPane(downloadStep);
                    errorStepsPaneIndex.put(downloadStep, curStepPane);
                    containerErrorSteps.getChildren().add(curStepPane);
                }
            }
        }
    }
}
