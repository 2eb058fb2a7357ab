/*
 * Stacks a task's label above one StepPane for each processing step, and appends a new pane each
 * time the task reports added steps.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.processmodel.ProcessingTask;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class TaskPane extends VBox implements ProcessingVisualisationPane {

    private final Label labelText = new Label();

    public TaskPane(ProcessingTask<?, ?> processingTask) {
        super();
        getStyleClass().addAll("pane-task", "pane-process-entity");
        getChildren().add(labelText);
        init(this, labelText, processingTask);
        // The pane is built and added inside runLater, so the callback can fire from any thread.
        processingTask.setOnStepsAdded(processingStep -> Platform.runLater(() -> {
            StepPane stepPane = new StepPane(processingStep);
            getChildren().add(stepPane);
        }));
    }
}
