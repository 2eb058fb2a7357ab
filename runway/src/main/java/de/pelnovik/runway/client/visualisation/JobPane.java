/*
 * Shows one ProcessingJob as a card. A title row holds an optional icon, the application name, a
 * base URL and a cancel button, and below it sits a list of task panes that grows as the job
 * reports new tasks. Task insertion and title refreshes are posted with Platform.runLater, so they
 * run on the FX thread whichever thread the job's callbacks use. The title comes from the job's
 * RunwayApp for a BootstrapJob and from the job's text otherwise, and it is rendered again on each
 * text change.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.client.processmodel.bootstrap.BootstrapJob;
import de.pelnovik.runway.client.processmodel.bootstrap.CheckLibrariesTask;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class JobPane extends VBox implements ProcessingVisualisationPane {

    private final ProcessingJob processingJob;

    private final Label labelApplication = new Label();
    private final Label labelBaseUrl = new Label();
    private final ImageView imageViewIcon = new ImageView();

    private final VBox paneTasks = new VBox();

    private final Button buttonCancel = new Button();
    private final HBox paneButtons = new HBox(buttonCancel);

    private final VBox vpaneTitle = new VBox(labelApplication, labelBaseUrl, paneButtons);
    private final HBox hpaneTitle = new HBox();

    public JobPane(ProcessingJob processingJob) {
        this.processingJob = processingJob;
        getStyleClass().addAll("pane-job", "pane-process-entity");

        paneButtons.setAlignment(Pos.BOTTOM_RIGHT);
        paneButtons.setSpacing(5.0);

        imageViewIcon.setPreserveRatio(true);
        imageViewIcon.setFitHeight(32.0);


        vpaneTitle.setFillWidth(true);
        vpaneTitle.setId("vpaneTitle");
        hpaneTitle.setId("hpaneTitle");
        HBox.setHgrow(imageViewIcon, Priority.SOMETIMES);
        HBox.setHgrow(vpaneTitle, Priority.ALWAYS);

        hpaneTitle.setSpacing(5.0);
        hpaneTitle.getChildren().add(vpaneTitle);

        // The icon stays in the title row only while it has an image. It is inserted at index 0 so
        // that it sits left of the text. The contains checks stop the same node from being added
        // twice, which JavaFX rejects.
        imageViewIcon.imageProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !hpaneTitle.getChildren().contains(imageViewIcon)) {
                hpaneTitle.getChildren().add(0, imageViewIcon);
            } else if (newValue == null && hpaneTitle.getChildren().contains(imageViewIcon)){
                hpaneTitle.getChildren().remove(imageViewIcon);
            }
        });

        /* decorate with icon, labelApplication, labelBaseUrl */
        StarterAppPane.decorate(null, hpaneTitle, imageViewIcon, labelApplication, labelBaseUrl);

        /* stop button */
        ButtonHelper.decorateSimpleButton(buttonCancel, "cancel", null);
        // The click opens a confirmation. Only after the user confirms is the job forced to
        // finished status.
        buttonCancel.setOnMouseClicked(event -> {
            RunwayUi.askUserConfirmation(
                    Translator.translate("runway.msg.Ask_For_stopping_process"),
                    () -> processingJob.forcingStatusToFinished());
        });

        /* task pane */
        paneTasks.getStyleClass().add("pane-tasklist");
        // The task list is kept 5 px narrower than this pane.
        paneTasks.prefWidthProperty().bind(this.widthProperty().subtract(5.0));
        paneTasks.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));

        /* init scene bindings */
        init(this, null, processingJob);

        setFillWidth(true);
        getChildren().addAll(hpaneTitle, paneTasks);

        // Each reported task is appended in the order reported. A CheckLibrariesTask gets its own
        // pane type, and every other task gets a generic TaskPane.
        processingJob.setOnTasksAdded((Consumer<ProcessingTask>) processingTask -> {
            Platform.runLater(() -> {
                Pane taskPane;
                if (processingTask instanceof CheckLibrariesTask) {
                    taskPane = new CheckLibrariesTaskPane((CheckLibrariesTask) processingTask);
                } else {
                    taskPane = new TaskPane(processingTask);
                }
                paneTasks.getChildren().add(taskPane);
            });
        });
        // The title is rendered once now and then again on every change of the job's text.
        actualizeTitle();
        processingJob.textProperty().addListener((observable, oldValue, newValue) -> {
            actualizeTitle();
        });
    }

    /**
     * For a BootstrapJob with a non-empty rendered title, the title goes on the first label and
     * the base URL on the second. With an empty title, the base URL becomes the main label and the
     * second label is unmanaged, so it takes no layout space.
     */
    private void actualizeTitle() {
        Platform.runLater(() -> {
            if (processingJob instanceof BootstrapJob) {
                BootstrapJob bootstrapJob = (BootstrapJob) processingJob;
                RunwayApp runwayApp = bootstrapJob.getRunwayApp();
                StarterAppPane.decorate(runwayApp, hpaneTitle, imageViewIcon, labelApplication, labelBaseUrl);
                String titleLine = runwayApp.renderTitle();
                if (!StringHelper.isEmpty(titleLine)) {
                    labelApplication.setText(titleLine);
                    labelBaseUrl.setText(runwayApp.getBaseUrl());
                    labelBaseUrl.setManaged(true);
                } else {
                    labelApplication.setText(runwayApp.getBaseUrl());
                    labelBaseUrl.setManaged(false);
                }
            } else {
                // For other jobs only the job text is shown. The base URL label is left as it is.
                labelApplication.setText(processingJob.getText());
            }
        });
    }

    public ProcessingJob getProcessingJob() {
        return processingJob;
    }
}
