/*
 * Keeps a JavaFX pane's CSS pseudo-classes and error handling in step with a processing entity's
 * status, and can bind a label to the entity's text. `init` applies the current status once, then
 * registers a listener that runs the same `checkState` on every later status change. `checkState`
 * logs the transition and posts all node changes to the JavaFX application thread with
 * `Platform.runLater`, so listeners fired from other threads do not touch the scene graph
 * directly.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.helper.JavaFxHelper;
import de.pelnovik.runway.client.processmodel.ProcessingEntity;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface ProcessingVisualisationPane {
    PseudoClass pseudoClassInProgress = PseudoClass.getPseudoClass("in-progress");
    PseudoClass pseudoClassError = PseudoClass.getPseudoClass("error");

    Logger LOGGER = LogManager.getLogger(ProcessingVisualisationPane.class);

    default void init(Pane control, Label label, ProcessingEntity processingEntity) {
        // The first check has no earlier state, so null is passed as the old state, which only
        // appears in the debug log.
        checkState(control, processingEntity, null, processingEntity.getStatus());
        processingEntity.statusProperty().addListener((observable, oldState, newState) -> checkState(control, processingEntity, oldState, newState));

        if (label != null) {
            // The binding is posted to the JavaFX thread, like the pseudo-class updates.
            Platform.runLater(() -> label.textProperty().bind(processingEntity.textProperty()));
        }
    }

    private void checkState(Pane control, ProcessingEntity processingEntity, ProcessingEntity.ApplicationStatusEnum oldState, ProcessingEntity.ApplicationStatusEnum newState) {
        // The supplier lambda builds the message only when debug logging is enabled.
        LOGGER.debug(() -> "State change of " + processingEntity.getClass().getSimpleName() + ":" + processingEntity.getText() + " from " + oldState + " to " + newState);
        Platform.runLater(() -> {
            // Both pseudo-classes are recomputed on every change, so leaving a state clears its
            // style; for example RUNNING to FINISHED sets both to false.
            control.pseudoClassStateChanged(pseudoClassInProgress, newState == ProcessingEntity.ApplicationStatusEnum.RUNNING);
            control.pseudoClassStateChanged(pseudoClassError, newState == ProcessingEntity.ApplicationStatusEnum.ERROR);

            if (newState == ProcessingEntity.ApplicationStatusEnum.FINISHED) {
                JavaFxHelper.removeFadingOut(control);
            } else if (newState == ProcessingEntity.ApplicationStatusEnum.ERROR) {
                // Every change to ERROR installs a fresh tooltip bound to the error message and
                // replaces the click handler. A left click opens the error details.
                Tooltip tooltip = new Tooltip();
                // Binding rather than copying lets later error message updates show in the tooltip
                // without reinstalling it.
                tooltip.textProperty().bind(processingEntity.errorMessageProperty());
                Tooltip.install(control, tooltip);
                control.setOnMouseClicked(ButtonHelper.filterOnlyRightClick(e -> {
                    RunwayUi.showException(processingEntity.getErrorMessage(), processingEntity.getErrorException());
                    e.consume();
                }));
            }
        });
    }
}
