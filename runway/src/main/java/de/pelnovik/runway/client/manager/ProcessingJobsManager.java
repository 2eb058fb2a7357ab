package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingEntity;
import de.pelnovik.runway.client.processmodel.ProcessingEntity.ApplicationStatusEnum;
import de.pelnovik.runway.client.processmodel.ProcessingJob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Keeps track of only the processing jobs and does some minor coordinations like prevent conflicting start of jobs.
 *
 * This manager gives access to all processing jobs and offers methods to add new jobs.
 */
public class ProcessingJobsManager implements AbstractManager<ProcessingJobsManager> {

    public static final ProcessingJobsManager INSTANCE = new ProcessingJobsManager();

    private final ObservableList<ProcessingJob> jobs = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /**
     * A read-only view that shows later changes to jobs.
     */
    private final ObservableList<ProcessingJob> readOnlyJobs = FXCollections.unmodifiableObservableList(this.jobs);

    /**
     * A background thread checks the jobs every second. It starts the oldest CONSTRUCTION job only
     * when no job is in INIT, so at most one job is being started at a time. The loop never ends.
     */
    private ProcessingJobsManager() {
        Thread threadToCheckProcessList = new Thread(() -> {
            //noinspection InfiniteLoopStatement
            for(;;) {
                // A copy, taken under the list's lock, as jobs change on other threads
                List<ProcessingJob> jobsToCheck = new ArrayList<>(this.jobs);
                ProcessingJob<?> jobAlreadyInit = jobsToCheck
                        .stream()
                        .filter(x -> ApplicationStatusEnum.INIT == x.getStatus())
                        .min(Comparator.comparing(ProcessingEntity::getConstructionTime))
                        .orElse(null);

                if (jobAlreadyInit == null) {
                    ProcessingJob<?> jobToInit = this
                            .jobs
                            .stream()
                            .filter(x -> ApplicationStatusEnum.CONSTRUCTION == x.getStatus())
                            .min(Comparator.comparing(ProcessingEntity::getConstructionTime))
                            .orElse(null);
                    if (jobToInit != null) {
                        // Start the oldest job that is waiting to be started
                        try {
                            // doJob runs on this thread, so a slow doJob delays every later start.
                            // An exception marks the job as failed instead of ending the loop.
                            jobToInit.doJob();
                        } catch (Exception e) {
                            jobToInit.setStatusToError(Translator.translate("runway.msg.Could_not_start_application"),e);
                        }
                    }
                }


                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    this.logger().atWarn().log("Thread for checking the process list to start was interrupted");
                }
            }
        });
        threadToCheckProcessList.setName("PELNOVIK Runway - Processing Start List Thread");

        threadToCheckProcessList.start();
    }

    /**
     * Filing a job with some tasks that should be executed.
     *
     * @param processingJob all tasks to be executed as processing job
     */
    public void fileJobToBeStarted(ProcessingJob<?> processingJob) {
        // Jobs remove themselves once they reach FINISHED. Filing the same job twice adds a second
        // list entry and a second listener.
        processingJob.statusProperty().addListener((obs, oldV, newV) -> {
            if (ApplicationStatusEnum.FINISHED == newV) {
                this.jobs.remove(processingJob);
            }
        });
        this.jobs.add(processingJob);
    }

    public ObservableList<ProcessingJob> getJobsReadOnly() {
        return readOnlyJobs;
    }

    public void addProcessJobListener(ListChangeListener<ProcessingJob> listener) {
        this.jobs.addListener(listener);
    }

    /**
     * True when every job is FINISHED, or is RUNNING with no tasks or only finished tasks. An
     * empty list gives true. Reads INSTANCE rather than this.
     */
    boolean noActiveJobInQueue() {
        // A copy, taken under the list's lock, as jobs change on other threads
        for (ProcessingJob<?> processingJob : new ArrayList<>(ProcessingJobsManager.INSTANCE.jobs)) {
            if (processingJob.getStatus() == ApplicationStatusEnum.FINISHED) {
                continue;
            }
            if (processingJob.getStatus() == ApplicationStatusEnum.RUNNING && (!processingJob.hasTasks() || processingJob.containsOnlyFinishedTasks())) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public Class<ProcessingJobsManager> managerClass() {
        return ProcessingJobsManager.class;
    }
}
