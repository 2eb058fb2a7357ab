/*
 * Keeps a singleton registry of two observable lists: the Runway apps read from "rnwy-*.rnwy"
 * files in the application data root, and the running processes started for those apps. Creating
 * INSTANCE loads the apps first. It then reattaches the processes saved in the process list file
 * that are still alive, matching each one to an app by base URL. From then on, changes to the
 * process list are written back to that file, and every mutating method ends by notifying weakly
 * held ProcessChangeListeners. Starting and removing apps resolves the input and files jobs with
 * ProcessingJobsManager; editing options writes the app's storage file.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.bootstrap.BootstrapJob;
import de.pelnovik.runway.client.processmodel.removeapp.RemoveAppJob;
import de.pelnovik.runway.client.propertyeditor.PropertyEditorDialog;
import de.pelnovik.runway.client.propertyeditor.PropertyModelLine;
import de.pelnovik.runway.client.remoting.HttpDownloadThread;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppProperty;
import de.pelnovik.runway.model.RunwayAppSerializationHelper;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunningRunwayAppManager {

    /**
     * Created eagerly, so the constructor's file system reads run during class initialization.
     */
    public static final RunningRunwayAppManager INSTANCE = new RunningRunwayAppManager();

    private final ObservableList<RunwayApp> availableApplications = FXCollections.observableArrayList();

    private final ObservableList<RunwayProcess> runwayProcesses = FXCollections.observableArrayList();

    /**
     * Attached only at the end of initWithKnownProcesses, so adding the reattached processes does
     * not immediately rewrite the file they were read from.
     */
    private final InvalidationListener runwayProcessesChangeListener = x -> saveKnownProcesses();

    /**
     * Entries are weak, so registering does not keep a listener alive. The copy-on-write list lets
     * fireProcessesChanged iterate while listeners are added or removed. Cleared entries are
     * purged only by removeProcessListChangeListener.
     */
    private final List<WeakReference<ProcessChangeListener>> processChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Plain list with no synchronization; listeners are only ever added, never removed.
     */
    private final List<RunwayAppListListener> availableApplicationsListListeners = new ArrayList<>();

    /**
     * Makes a second call of initWithKnownProcesses fail instead of loading the process list
     * twice.
     */
    private boolean processesInitialized = false;

    /**
     * Apps must be resolved before processes, because reattaching a saved process looks up its app
     * among the available applications by base URL.
     */
    private RunningRunwayAppManager() {
        resolveAvailableApplications();
        initWithKnownProcesses();
    }

    protected static String replaceRunwayProtocolsToHttp(String propablyAUrl) {
        if (propablyAUrl.startsWith("rnwy://")) {
            return "http://" + propablyAUrl.substring("rnwy://".length());
        } else if (propablyAUrl.startsWith("rnwys://")) {
            return "https://" + propablyAUrl.substring("rnwys://".length());
        } else {
            return propablyAUrl;
        }
    }

    /**
     * A process counts as started from Runway when its executable's absolute path begins with the
     * application data root path. A process whose command is not reported is never counted.
     */
    private static boolean isStartedFromRunway(ProcessHandle.Info processInfo) {
        if (processInfo.command().isEmpty()) {
            return false;
        }

        // noinspection ConstantConditions
        File curCommand = new File(processInfo.command().get());
        return curCommand.getAbsolutePath().startsWith(RunwaySettingsManager.INSTANCE.getApplicationDataRoot().getAbsolutePath());
    }

    /**
     * Returns living processes of the current user that pass isStartedFromRunway. If the current
     * user name cannot be determined, the owner filter is skipped and processes of all users are
     * checked.
     */
    private static List<ProcessHandle> getAllRunwaySubProcesses() {
        String currentUserName = ProcessHandle.current().info().user().orElse(null);
        return ProcessHandle.allProcesses()
                .filter(ProcessHandle::isAlive)
                .filter(x -> StringHelper.isEmpty(currentUserName) || currentUserName.equals(x.info().user().orElse(null)))
                .filter(x -> isStartedFromRunway(x.info()))
                .collect(Collectors.toList());
    }

    private static Logger logger() {
        return LogManager.getLogger(RunningRunwayAppManager.class);
    }

    /**
     * Logs at error level and distinguishes a missing file from an unreadable one by including its
     * size and readability. With debug enabled, the whole file content is also logged as hex.
     */
    public static void logFileReadingError(File inputFile, Exception e) {
        if (!inputFile.exists()) {
            logger().error(() -> "Cannot read non file " + inputFile.getAbsolutePath() + ".", e);
        } else {
            logger().error(() -> "Cannot read file " + inputFile.getAbsolutePath() + " (size=" + inputFile.length() + "/" + inputFile.canRead() + ") .", e);
            if (logger().isDebugEnabled()) {
                try {
                    logger().debug(StringHelper.bytesToHex(Files.readAllBytes(inputFile.toPath())));
                } catch (IOException ioException) {
                    logger().error(() -> "Could not analyze bytes of " + inputFile.getAbsolutePath() + ".");
                }
            }
        }
    }

    /**
     * Byte-array counterpart of logFileReadingError; null input and the hex dump under debug are
     * handled the same way.
     */
    public static void logBytesReadingError(byte[] inputbytes, Exception e) {
        if (inputbytes == null) {
            logger().error(() -> "Cannot read non existing byte stream (null).", e);
        } else {
            logger().error(() -> "Cannot read bytes (size=" + inputbytes.length + ").", e);
            if (logger().isDebugEnabled()) {
                logger().debug(StringHelper.bytesToHex(inputbytes));
            }
        }
    }

    /**
     * Returns a snapshot copied under the list's lock, so callers can iterate without holding it;
     * apps that are equal collapse into one entry.
     */
    public Set<RunwayApp> getAvailableApplications() {
        HashSet<RunwayApp> returnValue;
        synchronized (availableApplications) {
            returnValue = new HashSet<>(availableApplications);
        }
        return returnValue;
    }

    /**
     * A null listener is ignored.
     */
    public void addAvailableApplicationsListListener(RunwayAppListListener listener) {
        if (listener == null) {
            return;
        }
        this.availableApplicationsListListeners.add(listener);
    }

    /**
     * listFiles yields null when the root is not a readable directory; that case gives an empty
     * list, so every known app would then be removed.
     */
    private List<File> resolveRnwyFiles() {
        File[] files = RunwaySettingsManager.INSTANCE.getApplicationDataRoot().listFiles();

        if (files == null) {
            return new ArrayList<>();
        }

        return Arrays.stream(files)
                .filter(File::isFile)
                .filter(x -> x.getName().startsWith("rnwy-") && x.getName().endsWith(".rnwy"))
                .collect(Collectors.toList());
    }

    /**
     * Reconciles the list with the files on disk: unreadable files are logged and skipped, known
     * apps are updated in place, apps without a file are removed and new ones are appended.
     * Listeners are notified on every call, even if nothing changed.
     */
    public void resolveAvailableApplications() {
        synchronized (this.availableApplications) {
            final List<RunwayApp> foundRunwayApps = resolveRnwyFiles()
                    .stream()
                    .map(inputFile -> {
                        try (FileInputStream fis = new FileInputStream(inputFile)) {
                            return RunwayAppSerializationHelper.unmarshalRunwayApp(fis);
                        } catch (Exception e) {
                            logFileReadingError(inputFile, e);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Updating through setValuesFrom keeps the existing object identity, so references
            // held elsewhere, e.g. by processes, see the new values.
            for (RunwayApp availableApplication : this.availableApplications) {
                foundRunwayApps.stream()
                        .filter(x -> x != null && x.equals(availableApplication))
                        .findFirst()
                        .ifPresent(availableApplication::setValuesFrom);
            }

            // Removal runs first so that the new-app filter below compares against the list
            // without stale entries.
            List<RunwayApp> deletedRunwayApps = this.availableApplications
                    .stream()
                    .filter(x -> !foundRunwayApps.contains(x))
                    .collect(Collectors.toList());

            if (!deletedRunwayApps.isEmpty()) {
                this.availableApplications.removeAll(deletedRunwayApps);
            }

            List<RunwayApp> newRunwayApps = foundRunwayApps.stream()
                    .filter(x -> !this.availableApplications.contains(x))
                    .collect(Collectors.toList());

            if (!newRunwayApps.isEmpty()) {
                this.availableApplications.addAll(newRunwayApps);
            }
        }
        // Notification happens after the lock is released.
        availableApplicationsListListeners.stream()
                .filter(Objects::nonNull)
                .forEach(RunwayAppListListener::runwayAppListWasChanged);
    }

    /**
     * The file holds one entry per process, keyed by process id with the value
     * "loggingUuid^baseUrl". A read failure, such as a missing file, is only logged. The finally
     * block attaches the save listener and fires an event whether or not loading succeeded.
     */
    private void initWithKnownProcesses() {
        final Properties properties = new Properties();

        if (this.processesInitialized) {
            throw new RunwayRuntimeException("The process list was already initialized");
        }
        // Set before loading, so a failed load still counts as initialized.
        this.processesInitialized = true;
        try {
            final List<ProcessHandle> allRunwaySubProcesses = getAllRunwaySubProcesses();

            try (FileInputStream fileInputStream = new FileInputStream(RunwaySettingsManager.INSTANCE.getRunwayProcessesListFile())) {
                properties.load(fileInputStream);
                final List<RunwayProcess> loadedRunwayProcesses = new ArrayList<>();
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    initWithKnownProcess(allRunwaySubProcesses, loadedRunwayProcesses, entry);
                }
                // Added before the save listener is attached, so this addition is not written
                // back.
                addRunwayProcesses(loadedRunwayProcesses);
            } catch (IOException e) {
                logger().warn("Could not load previous processes list. This is OK for the first execution.", e);
            }
        } finally {
            this.runwayProcesses.addListener(this.runwayProcessesChangeListener);
            fireProcessesChanged();
        }
    }

    /**
     * Skips the entry if its process is no longer alive or its base URL matches no known app. Any
     * parse failure, e.g. a value without '^' making substring fail, is caught and logged at info.
     */
    private void initWithKnownProcess(List<ProcessHandle> allRunwaySubProcesses, List<RunwayProcess> loadedRunwayProcesses, Map.Entry<Object, Object> entry) {
        String allInfo = "<not known>";
        try {
            // Long.decode reads "4711" as decimal and also accepts a "0x" prefix.
            long curProcessId = Long.decode(((String) entry.getKey()));
            allInfo = (String) entry.getValue();
            boolean processStillThere = allRunwaySubProcesses.stream().anyMatch(x -> x.pid() == curProcessId);
            logger().info(() -> "Recognition of saved process " + curProcessId + "=" + processStillThere);
            if (!processStillThere) {
                return;
            }
            int seperatorIndex = allInfo.indexOf('^');
            String loggingUUid = allInfo.substring(0, seperatorIndex);
            String curBaseUrl = allInfo.substring(seperatorIndex + 1);

            // First app whose base URL equals the saved one exactly.
            final RunwayApp runwayApp = getAvailableApplications().stream()
                    .filter(x -> x.getBaseUrl().equals(curBaseUrl))
                    .findFirst()
                    .orElse(null);

            if (runwayApp == null) {
                logger().info(() -> "Could not find any information of the runway application with base url=" + curBaseUrl);
            } else {
                loadedRunwayProcesses.add(new ReattachedRunwayProcess(loggingUUid, curProcessId, runwayApp));
            }
        } catch (Exception e) {
            logger().info(() -> "Could not find any information of the runway application wit property " + entry.getKey() + "/" + entry.getValue());
        }
    }

    /**
     * Called by the invalidation listener on the thread that changed the list. It rewrites the
     * whole file from the current list under its lock. A write failure is shown in the UI and
     * logged, but the list is not changed.
     */
    private void saveKnownProcesses() {
        synchronized (this.runwayProcesses) {
            final Properties properties = new Properties();
            // The key and value format must match the parsing in initWithKnownProcess.
            runwayProcesses.forEach(x -> properties.put("" + x.getProcessId(), x.getLoggingUuid() + "^" + x.getRunwayApp().getBaseUrl()));
            try (FileOutputStream fileOutputStream = new FileOutputStream(RunwaySettingsManager.INSTANCE.getRunwayProcessesListFile())) {
                properties.store(fileOutputStream, "");
            } catch (IOException e) {
                RunwayUi.showException(Translator.translate("runway.msg.Could_not_access_the_process_list"), e);
                logger().error("Could not save previous processes list.", e);
            }
        }
    }

    /**
     * Start the application that is referenced by the direct commandline parameters (rnwy/url/...)
     * @param unnamedCommandLineArgs the commandline args of Runway that do not belong to the jvm.
     */
    public BootstrapJob startWebApp(List<String> unnamedCommandLineArgs){
        // Any exception, including one caused by a null list, is shown in the UI with the joined
        // arguments ("<>" for null) and turned into a null result.
        try {
            return startWebApp(unnamedCommandLineArgs, null, null);
        } catch (Exception e) {
            RunwayUi.showException(Translator.translate("runway.msg.Error_occurred_while_starting_application", (unnamedCommandLineArgs == null ? "<>" : String.join(" ", unnamedCommandLineArgs))), e);
            return null;
        }
    }

    /**
     * Start the application that is referenced by the direct commandline parameters (rnwy/url/...)
     * @param unnamedCommandLineArgs the commandline args of Runway that do not belong to the jvm.
     * @param onApplicationRunning action to perform when the application is running in browser
     * @param onError action to perform when the application could not be started
     */
    public BootstrapJob startWebApp(List<String> unnamedCommandLineArgs, Runnable onApplicationRunning, Runnable onError) {
        // An empty list, or one left empty after filtering, returns null without an error.
        if (unnamedCommandLineArgs.isEmpty()) {
            return null;
        }

        // Drops "-D" system property arguments and the main class name when they appear among the
        // arguments.
        unnamedCommandLineArgs = unnamedCommandLineArgs.stream()
                .filter(x -> !x.startsWith("-D"))
                .filter(x -> !"de.pelnovik.runway.client.Runway".equals(x))
                .collect(Collectors.toList());

        if (unnamedCommandLineArgs.isEmpty()) {
            return null;
        }


        // Only the first remaining argument is used.
        String file = unnamedCommandLineArgs.get(0);

        file = replaceRunwayProtocolsToHttp(file);
        // An http(s) URL ending in ".rnwy" is downloaded to a temporary file, and file then holds
        // that local path, so the local-file branch below reads it.
        if (file.startsWith("http") && file.endsWith(".rnwy")) {
            try {
                // The downloaded copy is deleted when the JVM exits.
                final Path tempFile = Files.createTempFile("client-journal", ".rnwy");
                tempFile.toFile().deleteOnExit();
                final HttpClient client = HttpDownloadThread.createHttpClientBuilder().build();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(new URI(file))
                        .GET()
                        .build();
                HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(tempFile));

                // Any status other than 200 is an error, even if the body was written to the
                // temporary file.
                if (response == null || response.statusCode() != 200) {
                    throw new RunwayRuntimeException("Could not download rnwy file " + file + " (Code " + ((response == null) ? "null" : response.statusCode()) + ")");
                }

                file = tempFile.toString();
            } catch (Exception e) {
                // Also wraps the non-200 exception above, so callers always see "Could not
                // download".
                throw new RunwayRuntimeException("Could not download rnwy file " + file, e);
            }
        } else if (file.startsWith("file") && file.endsWith(".rnwy")) {
            try {
                // we can't directly open a file url as file, we have to use the URL class:
                URL fileUrl = new URL(file);
                // Escapes such as %20 are decoded; a path written with plain spaces is taken as written.
                String path = fileUrl.getFile();
                try {
                    path = new URI(path).getPath();
                } catch (URISyntaxException e) {
                    // not escaped
                }
                // As an absolute path it no longer starts with "file", so the next branch treats
                // it as a local file.
                file = new File(path).getAbsolutePath();
            } catch (MalformedURLException e) {
                throw new RunwayRuntimeException("Could not open rnwy file " + file, e);
            }
        }

        final RunwayApp runwayAppToStart;

        // Strings not starting with "http" or "file" are read as local rnwy files; the rest, such
        // as URLs not ending in ".rnwy", go to fromUri.
        if (!(file.startsWith("http") || file.startsWith("file"))) {
            final File inputFile = new File(file);

            if (!inputFile.exists()) {
                throw new RunwayRuntimeException("rnwy file " + inputFile.getAbsolutePath() + " does not exist.");
            }

            try (FileInputStream fis = new FileInputStream(inputFile)) {
                runwayAppToStart = RunwayAppSerializationHelper.unmarshalRunwayApp(fis);
            } catch (Exception e) {
                logFileReadingError(inputFile, e);
                throw new RunwayRuntimeException("Cannot read rnwy file " + inputFile.getAbsolutePath() + ".", e);
            }

            if (StringHelper.isEmpty(runwayAppToStart.getBaseUrl())) {
                runwayAppToStart.setBaseUrl(inputFile.getAbsoluteFile().getParentFile().toURI().toString().replace("file:/", "file:///"));
            }
        } else {
            runwayAppToStart = RunwayAppSerializationHelper.fromUri(file);
        }

        return startWebApp(runwayAppToStart, onApplicationRunning, onError);
    }

    /**
     * Convenience overload without callbacks; the created job is not returned.
     */
    public void startWebApp(RunwayApp runwayApp) {
        startWebApp(runwayApp, null, null);
    }

    /**
     * Changes the app only when the dialog was closed with the save button, compared by button
     * data. Closing without a button gives null, which never matches. Any failure, including
     * during writing, is shown in the UI.
     */
    public void editOptions(RunwayApp runwayApp) {
        try {
            final PropertyEditorDialog dialog = new PropertyEditorDialog(runwayApp);
            ButtonType usedButton = dialog.showAndWait().orElse(null);

            // Compares button data rather than ButtonType instances.
            if (dialog.buttonTypeSave.getButtonData().equals(usedButton == null ? null : usedButton.getButtonData())) {
                // Clearing first means properties that were left blank or removed in the dialog
                // are dropped; empty values are not stored.
                runwayApp.getProperties().clear();

                for (Map.Entry<String, PropertyModelLine> curProperty : dialog.getProperties().entrySet()) {
                    if (StringHelper.isEmpty(curProperty.getValue().getValue())) {
                        continue;
                    }
                    runwayApp.getProperties().add(new RunwayAppProperty(curProperty.getKey(), curProperty.getValue().getValue()));
                }

                // The in-memory app is already updated before this write, so a failed write leaves
                // memory and disk out of step.
                File file = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp);

                RunwayAppSerializationHelper.marshalRunwayApp(runwayApp, file);
            }
        } catch (Exception e) {
            RunwayUi.showException(Translator.translate("runway.msg.Could_not_write_journal"), e);
        }

    }

    /**
     * Removal only files a job; this method does not touch availableApplications.
     */
    public void removeWebApp(RunwayApp runwayApp) {
        RemoveAppJob removeAppJob = new RemoveAppJob(runwayApp);
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(removeAppJob);
    }


    /**
     * Callbacks are set before the job is filed, so they are in place before ProcessingJobsManager
     * receives it. The returned job is already queued.
     */
    private BootstrapJob startWebApp(RunwayApp runwayApp, Runnable onApplicationRunning, Runnable onError) {
        final BootstrapJob bootstrapJob = new BootstrapJob(runwayApp);
        bootstrapJob.setOnApplicationRunning(onApplicationRunning);
        bootstrapJob.setOnError(onError);
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(bootstrapJob);
        return bootstrapJob;
    }

    /**
     * Under the process list lock, logs Runway processes that have no registry entry without
     * killing them. It then drops entries without error text whose process is gone or dead,
     * deleting their stdout and stderr log files. Entries with error text are kept. An event is
     * fired in every case.
     */
    public void truncateOldWebApps() {
        try {
            synchronized (this.runwayProcesses) {
                List<ProcessHandle> processList = getAllRunwaySubProcesses();

                for (ProcessHandle processHandle : processList) {
                    RunwayProcess runwayProcess = this.runwayProcesses.stream()
                            .filter(x -> x.getProcessId() == processHandle.pid())
                            .findFirst()
                            .orElse(null);
                    if (runwayProcess == null) {
                        logger().info(() -> "There is no known runway app for process " + processHandle.pid() + " (" + processHandle.info().command().orElse("<unknown>") + ")");
                    }
                }

                List<RunwayProcess> nonExistingRunwayProcesses = new ArrayList<>();

                for (RunwayProcess runwayProcess : this.runwayProcesses) {
                    final ProcessHandle existingProcessHandle = processList.stream()
                            .filter(x -> x.pid() == runwayProcess.getProcessId())
                            .findFirst()
                            .orElse(null);

                    // Entries that have error text are never removed here, even when their process
                    // has ended.
                    if (StringHelper.isEmpty(runwayProcess.getErrorText()) && (existingProcessHandle == null || !existingProcessHandle.isAlive())) {
                        nonExistingRunwayProcesses.add(runwayProcess);
                    }
                }

                if (!nonExistingRunwayProcesses.isEmpty()) {
                    for (RunwayProcess oldRunwayProcess : nonExistingRunwayProcesses) {
                        // A deletion failure for one process is logged, and that process is still
                        // removed from the list.
                        try {
                            File stdOutLoggingFile = RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(oldRunwayProcess);
                            if (stdOutLoggingFile.exists()) {
                                Files.delete(stdOutLoggingFile.toPath());
                            }

                            File stdErrLoggingFile = RunwaySettingsManager.INSTANCE.getStdErrLoggingFile(oldRunwayProcess);
                            if (stdErrLoggingFile.exists()) {
                                Files.delete(stdErrLoggingFile.toPath());
                            }
                        } catch (IOException e) {
                            logger().error(() -> "Could not remove log files for old runway process " + oldRunwayProcess.getProcessId() + " (" + oldRunwayProcess.getRunwayApp().getBaseUrl() + ")", e);
                        }
                    }
                    // Removing triggers the save listener, so the process file is rewritten.
                    this.runwayProcesses.removeAll(nonExistingRunwayProcesses);
                }
            }
        } finally {
            fireProcessesChanged();
        }
    }

    /**
     * Runs on the caller's thread. Listeners whose referent has been collected are skipped, and a
     * failing listener is logged so the rest are still notified.
     */
    private void fireProcessesChanged() {
        this.processChangeListeners.forEach(x -> {
            final ProcessChangeListener processChangeListener = x.get();
            if (processChangeListener != null) {
                try {
                    processChangeListener.runningProcessesChanged();
                } catch (Exception e) {
                    logger().error(() -> "An error occurred while informing " + processChangeListener.getClass().getSimpleName() + " about process changes.", e);
                }
            }
        });
    }


    /**
     * Only active when Runway.closeAfterLaunch is set. A background thread waits 3 seconds and
     * shuts Runway down if no job is active then; an interrupt only shortens the wait.
     */
    public void checkForAutoClosing() {
        if (!Runway.closeAfterLaunch) {
            return;
        }

        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger().error("Could not delay the shutdown", e);
            }

            // If a job is still active after the wait, Runway is left running and nothing checks
            // again here.
            if (ProcessingJobsManager.INSTANCE.noActiveJobInQueue()) {
                Runway.tearDown(false);
            }
        }).start();
    }

    /**
     * Held only weakly, so the caller must keep its own reference or the listener stops receiving
     * events once it is collected.
     */
    public void addProcessListChangeListener(ProcessChangeListener processChangeListener) {
        synchronized (this.processChangeListeners) {
            this.processChangeListeners.add(new WeakReference<>(processChangeListener));
        }
    }

    /**
     * Also purges entries whose referent has been collected.
     */
    public void removeProcessListChangeListener(ProcessChangeListener processChangeListener) {
        synchronized (this.processChangeListeners) {
            this.processChangeListeners.removeIf(x -> x.get() == null || processChangeListener.equals(x.get()));
        }
    }

    /**
     * Thread safe way to add processes.
     * @param runwayProcesses The runway processes to be added to the list of current processes
     */
    public void addRunwayProcesses(List<RunwayProcess> runwayProcesses) {
        // The event is fired even if adding throws.
        try {
            synchronized (this.runwayProcesses) {
                addRunwayProcessesNoEvent(runwayProcesses);
            }
        } finally {
            fireProcessesChanged();
        }
    }

    /**
     * Callers must hold the runwayProcesses lock. Once the save listener is attached, addAll
     * triggers a save.
     */
    private void addRunwayProcessesNoEvent(List<RunwayProcess> runwayProcesses) {
        this.runwayProcesses.addAll(runwayProcesses);

        // The closeHandlerExists flag makes each process get at most one exit handler, however
        // often it is added.
        runwayProcesses.stream().filter(x->!x.closeHandlerExists()).forEach(this::addCloseHandler);
    }

    /**
     * The flag is set before the NonExistingProcessHandle check, so such processes are marked
     * without a handler ever being attached. For real handles, the consumer runs when onExit
     * completes.
     */
    private void addCloseHandler(RunwayProcess runwayProcess){
        logger().info(()->"Adding exit handler for runway process "+runwayProcess.getProcessId());
        runwayProcess.setCloseHandlerExists(true);
        if (runwayProcess.getProcessHandle() instanceof NonExistingProcessHandle){
            return;
        }
        runwayProcess.getProcessHandle().onExit().thenAccept(new OnExitProcessHandleConsumer(runwayProcess));
    }


    /**
     * Returns a new list built under the lock, holding the processes whose app equals the given
     * one.
     */
    public List<RunwayProcess> getProcessesForApp(RunwayApp runwayApp) {
        synchronized (this.runwayProcesses) {
            return this.runwayProcesses.stream()
                    .filter(x -> x.getRunwayApp().equals(runwayApp))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Snapshot of the processes that report themselves alive.
     */
    public List<RunwayProcess> getLivingProcesses() {
        synchronized (this.runwayProcesses){
            return this.runwayProcesses.stream().filter(RunwayProcess::isAlive).collect(Collectors.toList());
        }
    }

    /**
     * A null process is ignored; otherwise the event fires even when the process was not in the
     * list.
     */
    public void processWasExited(RunwayProcess runwayProcess) {
        if (runwayProcess == null) {
            return;
        }
        try {
            synchronized (this.runwayProcesses) {
                this.runwayProcesses.remove(runwayProcess);
            }
        } finally {
            fireProcessesChanged();
        }
    }

    /**
     * Unregisters first, which triggers a save, and then destroys the process only if it is alive
     * and has a real handle. UnsupportedOperationException is logged. The event is fired in every
     * case, while other exceptions still propagate.
     */
    public void killProcess(RunwayProcess runwayProcess){
        logger().info(()->"Killing and unregistering process "+runwayProcess.getProcessId());
        try {
            synchronized (this.runwayProcesses) {
                this.runwayProcesses.remove(runwayProcess);
            }
            // A NonExistingProcessHandle has no OS process to destroy.
            if (runwayProcess.isAlive() && !(runwayProcess.getProcessHandle() instanceof NonExistingProcessHandle)){
                runwayProcess.destroy();
            }
        } catch (UnsupportedOperationException e){
            logger().error("Could not kill process", e);
        }
        finally {
            fireProcessesChanged();
        }
    }

    /**
     * Called after each resolveAvailableApplications, whether or not the list changed.
     */
    public interface RunwayAppListListener {
        void runwayAppListWasChanged();
    }
}
