/*
 * Keeps paneContainer in step with ProcessingJobsManager's job list, adding a JobPane for each
 * added job and removing the matching pane for each removed job. All UI changes are queued with
 * Platform.runLater, so they run on the FX thread in the order the changes arrived.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;

import javafx.application.Platform;

public class JobsAndTasksPane extends AbstractMainViewContentPane {
    public JobsAndTasksPane() {
        ProcessingJobsManager.INSTANCE.addProcessJobListener(change -> {
            // A list change must be advanced with next() before it is queried; one notification
            // can hold several sub-changes.
            while (change.next()) {
                if (change.wasAdded()) {
                    // One runLater per job, so the panes appear in the order the jobs were added.
                    for (ProcessingJob processingJob : change.getAddedSubList()) {
                        Platform.runLater(() -> {
                            JobPane curJobPane = new JobPane(processingJob);
                            paneContainer.getChildren().add(curJobPane);
                        });
                    }
                }
                if (change.wasRemoved()) {
                    // Panes are matched by equals on the job, on the FX thread, after the queued
                    // adds. Removed jobs without a pane are skipped.
                    change.getRemoved().forEach(x -> Platform.runLater(() -> paneContainer.getChildren().remove(jobPaneOfJob(x))));
                }
            }
        });
    }

    private JobPane jobPaneOfJob(ProcessingJob processingJob) {
        // Linear scan over the container's children that skips non-JobPane nodes and returns the
        // first pane whose job equals the given one, or null.
        return paneContainer.getChildren().stream().filter(JobPane.class::isInstance).map(JobPane.class::cast).filter(x -> x.getProcessingJob().equals(processingJob)).findFirst().orElse(null);
    }
}
