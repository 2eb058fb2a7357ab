package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

/**
 * Top-level job for one app. It starts with the bootstrap journal download, and its callbacks
 * report a running application or an error.
 */
public class BootstrapJob extends ProcessingJob<BootstrapTask<? extends BootstrapStep>> {
    private final RunwayApp runwayApp;
    private RunwayAppJavaRuntime chosenRuntime;
    // called after the application got started.
    private Runnable onApplicationRunning=null;
    private Runnable onError=null;

    public BootstrapJob(RunwayApp runwayApp) {
        super(runwayApp.displayNameOrBaseUrl());
        this.runwayApp =runwayApp;
        updateText();
    }

    /** Updates the text which should be displayed in the GUI.
     * @see #textProperty()*/
    public void updateText() {
        textProperty().set(runwayApp.renderTitle());
    }

    public RunwayAppJavaRuntime getChosenRuntime() {
        return chosenRuntime;
    }

    public void setChosenRuntime(RunwayAppJavaRuntime chosenRuntime) {
        this.chosenRuntime = chosenRuntime;
    }

    public void setOnError(Runnable onError) {
        this.onError = onError;
    }

    @Override
    protected void onFinished() {
        // HTTP resources for this app are released and threads are stopped before the running
        // callback is invoked.
        HttpConnectionManager.INSTANCE.tearDown(runwayApp);
        killAllThreads();
        if (onApplicationRunning !=null) {
            onApplicationRunning.run();
        }
    }

    @Override
    public void setStatusToError(String errorMessage, Exception exception) {
        super.setStatusToError(errorMessage, exception);
        // After the base class has recorded the error, the app's download thread and all threads
        // are stopped, so the next start builds its client from the current settings, and only
        // then is the error callback run.
        HttpConnectionManager.INSTANCE.tearDown(runwayApp);
        killAllThreads();
        if (onError !=null) {
            onError.run();
        }
    }

    public void setOnApplicationRunning(Runnable onApplicationRunning) {
        this.onApplicationRunning = onApplicationRunning;
    }

    @Override
    public void doJob() {
       // Only the journal download is started here.
       executeTasks(new DownloadBootstrapJournalTask(this));
    }

    /** @return the web application setting for this job.*/
    public RunwayApp getRunwayApp() {
        return runwayApp;
    }
}
