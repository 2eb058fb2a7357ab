/*
 * Shows one processing step as a progress bar that fills the whole pane, with the step's text in a
 * label drawn over it. One listener watches the step's maximum and current values and refreshes
 * the bar on the FX thread, so the bar follows the step for the pane's lifetime.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.processmodel.ProcessingStep;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;

public class StepPane extends AnchorPane implements ProcessingVisualisationPane {

    /**
     * The bar starts full at 1.0, and it stays full while the step's maximum is 0, because the
     * listener then leaves it unchanged.
     */
    private final ProgressBar progressBar = new ProgressBar(1.0d);
    private final Label labelDisplayName = new Label();
    private final ProcessingStep processingStep;
    private final ChangeListener changeListenerProgress;

    public StepPane(ProcessingStep processingStep) {
        this.processingStep = processingStep;
        // A raw listener, so one instance serves both the int-valued properties. The ratio is
        // computed on the FX thread: cur 3 with max 4 gives 0.75. With max 0 there is no ratio, and
        // the bar keeps its value.
        changeListenerProgress = (obs, oldV, newV) -> Platform.runLater(() -> {
            if (this.processingStep.getMaxValue() != 0) {
                progressBar.setProgress(this.processingStep.getCurValue()/(double)this.processingStep.getMaxValue());
            }
        });

        setMinHeight(25d);
        getStyleClass().addAll("pane-step", "pane-process-entity");
        labelDisplayName.getStyleClass().add("label-step-name");
        init(this,
             labelDisplayName,
             processingStep);


        // The listener ignores its arguments, so calling it once with nulls sets the bar from the
        // step's values at construction time, before any change arrives.
        changeListenerProgress.changed(null, null, null);
        this.processingStep.maxValueProperty().addListener(changeListenerProgress);
        this.processingStep.curValueProperty().addListener(changeListenerProgress);

        AnchorPane.setBottomAnchor(progressBar, 0.0);
        AnchorPane.setTopAnchor(progressBar, 0.0);
        AnchorPane.setLeftAnchor(progressBar, 0.0);
        AnchorPane.setRightAnchor(progressBar, 0.0);
        // The bar is added before the label so that the label, as the later child, is drawn on top
        // of it.
        getChildren().add(progressBar);

        AnchorPane.setLeftAnchor(labelDisplayName, 10.0);
        AnchorPane.setRightAnchor(labelDisplayName, 10.0);
        AnchorPane.setTopAnchor(labelDisplayName, 3.0);
        // The binding keeps the label text equal to the step's text from now on.
        labelDisplayName.textProperty().bind(processingStep.textProperty());
        getChildren().add(labelDisplayName);

    }
}
