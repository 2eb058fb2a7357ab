/*
 * Keeps two lists for the runway client: the apps described by rnwy-*.rnwy files in the
 * application data root, and the child processes started for those apps, which are persisted to a
 * properties file keyed by process id. The eager singleton's constructor loads the apps first and
 * then reattaches saved processes, because reattachment looks apps up by base URL. startWebApp
 * turns command-line text or a URL into a RunwayApp and hands a BootstrapJob to
 * ProcessingJobsManager. Every change to the process list is written back to disk by an
 * invalidation listener, and weakly held ProcessChangeListeners are told about it.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.bootstrap.BootstrapJob;
import de.pelnovik.runway.client.processmodel.remotecontrol.ExecuteRemoteCommandJob;
import de.pelnovik.runway.client.processmodel.removeapp.RemoveAppJob;
import de.pelnovik.runway.client.propertyeditor.PropertyEditorDialog;
import de.pelnovik.runway.client.propertyeditor.PropertyModelLine;
import de.pelnovik.runway.client.remoting.HttpDownloadThread;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.helper.FileLockRelease;
import de.pelnovik.runway.helper.LockingHelper;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.OperatingSystemEnum;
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
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

@SuppressWarnings("unused")
public class RunningRunwayAppManager implements AbstractManager<RunningRunwayAppManager> {
    // singleton logic
    public static final RunningRunwayAppManager INSTANCE = new RunningRunwayAppManager();

    // Properties (non gui)
    private String baseUrlStartedByProgramArguments = null;

    // properties (gui)
    private final ObservableList<RunwayApp> availableApplications = FXCollections.observableArrayList();
    /**
     * Every read or write of this list synchronizes on the list itself, and saveKnownProcesses
     * takes the same lock. Because Java monitors are reentrant, a save triggered by a mutation
     * runs on the mutating thread while that thread still holds the lock.
     */
    private final ObservableList<RunwayProcess> runwayProcesses = FXCollections.observableArrayList();
    /**
     * Rewrites the whole process file on every change. It is attached only at the end of
     * initWithKnownProcesses, so adding the reattached processes at startup does not rewrite the
     * file.
     */
    private final InvalidationListener runwayProcessesChangeListener = x -> saveKnownProcesses();
    /**
     * Listeners are held weakly, so a listener the caller no longer references drops out without
     * an explicit removal. The copy-on-write list lets fireProcessesChanged iterate while other
     * threads add or remove listeners.
     */
    private final List<WeakReference<ProcessChangeListener>> processChangeListeners = new CopyOnWriteArrayList<>();
    /**
     * A plain list with no locking; each listener is called after every
     * resolveAvailableApplications and noticeRunwayAppStarted call.
     */
    private final List<RunwayAppListListener> availableApplicationsListListeners = new ArrayList<>();

    /**
     * Set on the first initWithKnownProcesses call, so a second call throws instead of adding the
     * saved processes twice.
     */
    private boolean processesInitialized = false;

    public static interface RunwayAppListListener {

        /**
         * It will be called when all existing apps need a refresh (e.g. new app was added).
         */
        void runwayAppListWasChanged();
    }

    /**
     * Private so that INSTANCE is the only instance.
     */
    private RunningRunwayAppManager() {
        // resolve the existing applications list, this list is used by the initWithKnownProcesses routine.
        resolveAvailableApplications();
        // This must run after resolveAvailableApplications: saved processes whose base URL matches
        // no loaded app are not reattached.
        initWithKnownProcesses();
    }

    /**
     * Will replace the rnwy protocoll to http if applicable.
     *
     * @param propablyAUrl the url (can also be not an url)
     * @return the same or changed url
     */
    protected static String replaceRunwayProtocolsToHttp(String propablyAUrl) {
        if (propablyAUrl.startsWith("rnwy:file:/")) {
            return propablyAUrl.substring("rnwy:".length());
        } else if (propablyAUrl.startsWith("rnwy://")) {
            return "http://" + propablyAUrl.substring("rnwy://".length());
        } else if (propablyAUrl.startsWith("rnwys://")) {
            return "https://" + propablyAUrl.substring("rnwys://".length());
        }
        return propablyAUrl;
    }

    /**
     * Returns true when the process was started from runway
     *
     * @param processInfo the process information
     * @return true when it is started by runway itself.
     */
    private static boolean isStartedFromRunway(ProcessHandle.Info processInfo) {
        // The operating system may not report a process's command. Such a process cannot be
        // matched to the data root and is treated as foreign.
        if (processInfo.command().isEmpty()) {
            return false;
        }
        // A process counts as runway-started when the absolute path of its executable begins with
        // the absolute path of the application data root, which is where runway's own runtimes
        // live.
        File curCommand = new File(processInfo.command().get());
        return curCommand.getAbsolutePath()
                .startsWith(RunwaySettingsManager.INSTANCE.getApplicationDataRoot().getAbsolutePath());
    }

    /**
     * Returns all processes for the current runway user (name), which has been spawn from runway.
     *
     * @return all processes from runway
     */
    private static List<ProcessHandle> getAllRunwaySubProcesses() {
        // When the current user cannot be resolved, the user filter below lets every process
        // through, so processes of all users are checked against the data root.
        String currentUserName = ProcessHandle.current().info().user().orElse(null);
        return ProcessHandle.allProcesses()
                .filter(ProcessHandle::isAlive)
                .filter(x -> StringHelper.isEmpty(currentUserName) || currentUserName.equals(x.info().user().orElse(null)))
                .filter(x -> isStartedFromRunway(x.info()))
                .collect(Collectors.toList());
    }

    @Override
    public Class<RunningRunwayAppManager> managerClass() {
        return RunningRunwayAppManager.class;
    }

    /**
     * Logs why a file could not be read, distinguishing a missing file from an unreadable one. At
     * debug level it also dumps the whole file as hex.
     */
    public void logFileReadingError(File inputFile, Exception e) {
        if (!inputFile.exists()) {
            logger().atError().withThrowable(e).log("Cannot read non file {}.", inputFile::getAbsolutePath);
        } else {
            logger().atError().withThrowable(e)
                    .log("Cannot read file {} (size={}/{}).", inputFile::getAbsolutePath, inputFile::length, inputFile::canRead);
            if (logger().isDebugEnabled()) {
                try {
                    // The whole file is read into memory for the hex dump. A read failure here is
                    // logged on its own and does not hide the original error.
                    logger().debug(StringHelper.bytesToHex(Files.readAllBytes(inputFile.toPath())));
                } catch (IOException ioException) {
                    logger().atError().log("Could not analyze bytes of {}.", inputFile::getAbsolutePath);
                }
            }
        }
    }

    /**
     * Same logging as logFileReadingError, but for an in-memory byte array; a null array is logged
     * as a missing stream.
     */
    public void logBytesReadingError(byte[] inputbytes, Exception e) {
        if (inputbytes == null) {
            logger().atError().withThrowable(e).log("Cannot read non existing byte stream (null).");
        } else {
            logger().atError().withThrowable(e).log("Cannot read bytes (size={}).", () -> inputbytes.length);
            if (logger().isDebugEnabled()) {
                logger().debug(StringHelper.bytesToHex(inputbytes));
            }
        }
    }


    /**
     * Returns the list of all available runway applications.
     *
     * @return a copy of the applications resolved by #resolveAvailableApplications
     */
    public Set<RunwayApp> getAvailableApplications() {
        // The returned set is a new HashSet taken under the list lock, so callers can iterate it
        // freely. Its elements are the same objects as in the list, so changing an element changes
        // the cached app.
        synchronized (availableApplications) {
            return new HashSet<>(availableApplications);
        }
    }

    /**
     * Null is ignored; registering the same listener twice means it is called twice.
     */
    public void addAvailableApplicationsListListener(RunwayAppListListener listener) {
        if (listener == null) {
            return;
        }
        availableApplicationsListListeners.add(listener);
    }

    private List<File> resolveRnwyFiles() {
        // File.listFiles returns null when the root is not a readable directory, which yields an
        // empty result here rather than an error.
        File[] files = RunwaySettingsManager.INSTANCE.getApplicationDataRoot().listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        // Only regular files named like "rnwy-x.rnwy" are taken. A directory or a file named
        // "x.rnwy" is skipped.
        return Arrays.stream(files)
                .filter(File::isFile)
                .filter(x -> x.getName().startsWith("rnwy-"))
                .filter(x -> x.getName().endsWith(".rnwy"))
                .collect(Collectors.toList());
    }

    /**
     * Read all runway files from file system an update the #availableApplications list. Please note that all existing
     * apps in the list will be updated.
     */
    public void resolveAvailableApplications() {
        // Merges the files into the existing list instead of replacing it. Apps already in the
        // list keep their object identity and receive new values through setValuesFrom, apps with
        // no file any more are removed, and apps without a list entry are appended. Matching
        // relies on RunwayApp.equals.
        synchronized (availableApplications) {
            List<RunwayApp> foundRunwayApps =
                    resolveRnwyFiles()
                            .stream().map(this::readRunwayApp).filter(Objects::nonNull).collect(Collectors.toList());

            for (RunwayApp availableApplication : availableApplications) {
                foundRunwayApps.stream().filter(x -> x != null && x.equals(availableApplication)).findFirst()
                        .ifPresent(availableApplication::setValuesFrom);
            }

            // get rid of found apps in list which where deleted
            List<RunwayApp> deletedRunwayApps = availableApplications.stream().filter(x -> !foundRunwayApps.contains(x))
                    .collect(Collectors.toList());
            if (!deletedRunwayApps.isEmpty()) {
                availableApplications.removeAll(deletedRunwayApps);
            }

            // get the new apps and update
            List<RunwayApp> newRunwayApps = foundRunwayApps.stream().filter(x -> !availableApplications.contains(x))
                    .collect(Collectors.toList());

            if (!newRunwayApps.isEmpty()) {
                availableApplications.addAll(newRunwayApps);
            }

        }

        // Listeners are called outside the lock and on every call, even when nothing changed.
        availableApplicationsListListeners.stream().filter(Objects::nonNull)
                .forEach(RunwayAppListListener::runwayAppListWasChanged);
    }

    /**
     * Returns null for a missing file. A file that cannot be parsed is logged and then deleted
     * from the data root, so a broken file disappears from the list for good.
     */
    private RunwayApp readRunwayApp(File inputFile) {
        if ((inputFile == null) || (!inputFile.exists())) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(inputFile)) {
            RunwayApp runwayApp = RunwayAppSerializationHelper.unmarshalRunwayApp(fis);
            // Unlike the command-line path in startWebApp, apps read here also receive dates
            // derived from their file.
            RunwayAppSerializationHelper.setDatesByFile(runwayApp, inputFile);
            return runwayApp;
        } catch (Exception e) {
            logFileReadingError(inputFile, e);
            try {
                logger().atInfo().log("Deleting runway file in cache {}", inputFile);
                Files.deleteIfExists(inputFile.toPath());
            } catch (IOException ex) {
                logger().atWarn().withThrowable(ex).log("Could not delete runway file in cache {}", inputFile);
            }
        }
        return null;
    }

    /**
     * Parses the saved process file and keeps only the entries still worth knowing. Other users'
     * entries are kept unchanged, and current-user entries are kept only while a runway-started
     * process with that pid is alive. Each kept current-user entry gets the matching app, or null
     * when no app matches.
     */
    private Set<RunningProcessInfo> loadRunwayProcessesFromFile() {
        Set<RunningProcessInfo> returnValue = new HashSet<>();

        Properties properties = new Properties();

        // The snapshot of live processes is taken once, before the loop, so every entry is checked
        // against the same moment.
        List<ProcessHandle> allRunwaySubProcesses = getAllRunwaySubProcesses();

        String currentUsername = RunwaySettingsManager.INSTANCE.resolveUserName();


        try (FileInputStream fileInputStream = new FileInputStream(
                RunwaySettingsManager.INSTANCE.getRunwayProcessesListFile())) {
            properties.load(fileInputStream);
        } catch (IOException e) {
            // Any IOException, including a missing file on first start, leaves the properties
            // empty, so the method returns an empty set.
            logger().warn("Could not load previous processes list. This is OK for the first execution.", e);
            // a missing list is not an error
        }

        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            RunningProcessInfo runningProcessInfo;
            try {
                // A malformed entry is logged and skipped. It is then lost at the next save,
                // because the file is rebuilt from what this method returns.
                runningProcessInfo = new RunningProcessInfo(entry, currentUsername);
            } catch (Exception e) {
                logger().atWarn().withThrowable(e)
                        .log("Could not understand process info {}/{}", entry::getKey, entry::getValue);
                continue;
            }

            // Liveness of other users' processes is not checked, so their entries survive every
            // save.
            if (!runningProcessInfo.isFromCurrentUser()) {
                // not from current user this "seen" process is for information only
                returnValue.add(runningProcessInfo);
                continue;
            }

            // Only pids from the filtered runway subprocess list count. A recycled pid now used by
            // an unrelated program is therefore not mistaken for a saved process.
            boolean processStillThere = allRunwaySubProcesses.stream().anyMatch(x -> x.pid() == runningProcessInfo.getProcessId());
            logger().atInfo()
                    .log("Recognition of saved process {}={}", runningProcessInfo::getProcessId, () -> processStillThere);
            if (!processStillThere) {
                // process was already removed
                continue;
            }

            // ok process is still there, let's try to find the web app
            RunwayApp runwayApp = getAvailableApplications().stream()
                    .filter(x -> x.getBaseUrl().equals(runningProcessInfo.getBaseUrl())).findFirst().orElse(null);
            if (runwayApp == null) {
                logger().atInfo()
                        .log("Could not find any information of the runway application with base url={}", runningProcessInfo.getBaseUrl());
            }
            runningProcessInfo.setRunwayApp(runwayApp);
            returnValue.add(runningProcessInfo);
        }
        return returnValue;
    }

    /**
     * Turns the saved entries of the current user into ReattachedRunwayProcess objects and
     * registers them. May only run once.
     */
    private void initWithKnownProcesses() {
        if (processesInitialized) {
            throw new RunwayRuntimeException("The process list was already initialized");
        }
        processesInitialized = true;

        try {
            Set<RunningProcessInfo> runningProcessInfos = loadRunwayProcessesFromFile();
            // transform the processInfos to valid processes
            List<RunwayProcess> loadedRunwayProcesses = new ArrayList<>();
            for (RunningProcessInfo runningProcessInfo : runningProcessInfos) {
                // Other users' entries and entries without a known app are kept in the file but
                // are not shown as processes.
                if (!runningProcessInfo.isFromCurrentUser() || runningProcessInfo.getRunwayApp() == null) {
                    continue;
                }

                RunwayProcess runwayProcess =
                        new ReattachedRunwayProcess(runningProcessInfo.getLoggingUUid(), runningProcessInfo.getProcessId(),
                                runningProcessInfo.getRunwayApp(), runningProcessInfo.getJmxPort());
                loadedRunwayProcesses.add(runwayProcess);
            }

            // The invalidation listener is not attached yet, so this addition does not trigger
            // saveKnownProcesses.
            addRunwayProcesses(loadedRunwayProcesses);
        } finally {
            // Attached in finally, so changes are persisted from now on even if loading the saved
            // list failed.
            runwayProcesses.addListener(runwayProcessesChangeListener);
            fireProcessesChanged();
        }
    }

    /**
     * Rebuilds the process file from two sources: the entries that loadRunwayProcessesFromFile
     * keeps, and every process currently in memory. Properties are keyed by pid, so at most one
     * entry per pid is written.
     */
    private void saveKnownProcesses() {
        synchronized (runwayProcesses) {
            logger().atInfo().log("Persisting processes list");

            // So if you think this method could be implemented on a better way, please pick it, this works for now.
            // Please look also at the "discovery" of all processes if you want to change this
            Set<RunningProcessInfo> runningProcessInfos = loadRunwayProcessesFromFile();
            String username = RunwaySettingsManager.INSTANCE.resolveUserName();
            // Each in-memory process is written as belonging to the resolved current user, with
            // the current-user flag set to true.
            runwayProcesses.forEach(x -> runningProcessInfos
                    .add(new RunningProcessInfo(x.getProcessId(),
                            x.getLoggingUuid(),
                            x.getRunwayApp(),
                            username,
                            true, x.getJmxPort())));

            Properties properties = new Properties();
            for (RunningProcessInfo runningProcessInfo : runningProcessInfos) {
                // write all processes (also from other users) as "seen", TODO: you can write a delete process if some one needs it
                properties.put("" + runningProcessInfo.getProcessId(), runningProcessInfo.toAllInfo());
            }

            File runwayProcessesListFile = RunwaySettingsManager.INSTANCE.getRunwayProcessesListFile();
            // On failure the in-memory list stays as it is and only the file is stale. The error
            // is logged and shown to the user.
            try (FileOutputStream fileOutputStream = FileHelper.lockAndOpenToWrite(runwayProcessesListFile)) {
                properties.store(fileOutputStream, "");
            } catch (IOException e) {
                logger().atError().withThrowable(e).log("Could not save previous processes list.");
                RunwayUi.showException(
                        Translator.translate("runway.msg.Could_not_access_the_process_list"),
                        e);
            }
        }
    }

    /**
     * Start a web app via UI in a new task
     *
     * @param unnamedCommandLineArgs the unnamed command arguments
     */
    public void startWebApp(List<String> unnamedCommandLineArgs, boolean startedByCommandline) {
        // UI entry point. Every exception from the overload below is shown in a dialog instead of
        // propagating; the arguments are joined with spaces for the message.
        try {
            startWebApp(unnamedCommandLineArgs, null, null, startedByCommandline);
        } catch (Exception e) {
            RunwayUi.showException(
                    Translator.translate(
                            "runway.msg.Error_occurred_while_starting_application",
                            unnamedCommandLineArgs == null ? "<>" : String.join(" ", unnamedCommandLineArgs)
                    ), e);
        }
    }

    /**
     * Start a web app in the current thread only gui operations will be send in runLater to javaFx
     *
     * @param originalCommandLineArgs the unnamed arguments as array
     * @param onApplicationRunning    called when the jar application is to be started.
     * @param onError                 called when the start up is not possible
     */
    public void startWebApp(List<String> originalCommandLineArgs, Runnable onApplicationRunning, Runnable onError, boolean startedByCommandline) {
        // Resolves the first real argument to a RunwayApp and starts it. The argument may be a
        // rnwy:/rnwys: URL, an http(s) or file URL of a .rnwy file, a direct app URL, a local
        // path, or a URL carrying a command. Failures throw RunwayRuntimeException instead of
        // calling onError.
        if (originalCommandLineArgs.isEmpty()) {
            return;
        }

        List<String> unnamedCommandLineArgs =
                originalCommandLineArgs
                        .stream().filter(x -> !x.startsWith("-D"))
                        .filter(x -> !"de.pelnovik.runway.client.Runway".equals(x))
                        .collect(Collectors.toList());

        if (unnamedCommandLineArgs.isEmpty()) {
            return;
        }

        String file = unnamedCommandLineArgs.get(0);

        file = replaceRunwayProtocolsToHttp(file);

        if (file.contains("?command=") || file.contains("&command=")) {
            // the url carries a command for an application instead of a rnwy file
            sendCommandToApplication(file);
            return;
        }

        if (file.startsWith("http") && file.endsWith(".rnwy")) {
            // the rnwy file need to be downloaded and copied to the file system:
            try {
                // The download goes to a temporary file deleted when the JVM exits. Afterwards
                // file holds that local path and the file-system branch below reads it.
                Path tempFile = Files.createTempFile("client-journal", ".rnwy");
                tempFile.toFile().deleteOnExit();
                HttpClient client = HttpDownloadThread.createHttpClientBuilder().build();
                HttpRequest request = HttpRequest.newBuilder().uri(new URI(file)).GET().build();
                HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(tempFile));

                // Any status other than 200 fails, including redirect codes the client does not
                // follow. The catch below wraps this exception again.
                if ((response == null) || (response.statusCode() != 200)) {
                    throw new RunwayRuntimeException(
                            "Could not download rnwy file " + file + " (Code " + (response == null ? "null" : response.statusCode()) + ")");
                }

                file = tempFile.toString();
            } catch (Exception e) {
                throw new RunwayRuntimeException("Could not download rnwy file " + file, e);
            }
        } else if (file.startsWith("file") && file.endsWith(".rnwy")) {
            try {
                // Turns the file URL into an absolute local path. That path no longer starts with
                // "file", so the file system branch below reads it. Escapes such as %20 are decoded;
                // a path written with plain spaces is no URI and is taken as written.
                String path = new URL(file).getFile();
                try {
                    path = new URI(path).getPath();
                } catch (URISyntaxException e) {
                    // not escaped
                }
                file = new File(path).getAbsolutePath();
            } catch (MalformedURLException e) {
                throw new RunwayRuntimeException("Could not open rnwy file " + file, e);
            }
        }

        RunwayApp runwayAppToStart;

        // Reached by http(s) or file URLs that do not end in ".rnwy"; fromUri builds the app from
        // the URL itself.
        if (file.startsWith("http") || file.startsWith("file")) {
            // ok this is not a file but a direct or file URL
            runwayAppToStart = RunwayAppSerializationHelper.fromUri(file);
        } else {
            // take the file system info
            File inputFile = new File(file);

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
        }

        // Remembered so that checkForAutoClosing can recognise the app given on the command line.
        // Any start not from the command line clears it.
        if (startedByCommandline && (runwayAppToStart != null)) {
            baseUrlStartedByProgramArguments = runwayAppToStart.getBaseUrl();
        } else {
            baseUrlStartedByProgramArguments = null;
        }

        startWebApp(runwayAppToStart, onApplicationRunning, onError);
    }

    private void sendCommandToApplication(String file) {
        ExecuteRemoteCommandJob executeRemoteCommandJob = new ExecuteRemoteCommandJob(file);
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(executeRemoteCommandJob);
    }

    public void startWebApp(RunwayApp runwayApp) {
        startWebApp(runwayApp, null, null);
    }

    /**
     * Shows the property dialog modally and persists the changes only when the save button was
     * used. Empty values are dropped, and properties left out of the dialog are lost because the
     * list is cleared first. The in-memory app is changed before writing, so it keeps the edits
     * even if writing fails.
     */
    public void editOptions(RunwayApp runwayApp) {
        try {
            PropertyEditorDialog dialog = new PropertyEditorDialog(runwayApp);
            ButtonType usedButton = dialog.showAndWait().orElse(null);

            // Compares ButtonData rather than ButtonType instances. Closing the dialog without a
            // button gives null, which never equals the save data.
            if (dialog.buttonTypeSave.getButtonData().equals(usedButton == null ? null : usedButton.getButtonData())) {
                // open the storage and write updated information
                runwayApp.setBackgroundColor(dialog.getBackgroundColorString());
                runwayApp.setTextColor(dialog.getTextColorString());
                runwayApp.getProperties().clear();
                for (Map.Entry<String, PropertyModelLine> curProperty : dialog.getProperties().entrySet()) {
                    if (StringHelper.isEmpty(curProperty.getValue().getValue())) {
                        continue;
                    }

                    runwayApp.getProperties()
                            .add(new RunwayAppProperty(curProperty.getKey(), curProperty.getValue().getValue()));
                }

                File file = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp);
                // The file is written through the channel of the lock obtained from
                // LockingHelper.awaitLock; the try-with-resources closes it.
                try (FileLockRelease fileLockRelease = LockingHelper.awaitLock(file.toPath(), StandardOpenOption.WRITE)) {
                    RunwayAppSerializationHelper.marshalRunwayApp(runwayApp, fileLockRelease.getChannel());
                }
            }
        } catch (Exception e) {
            RunwayUi.showException(
                    Translator.translate("runway.msg.Could_not_write_journal"),
                    e);
        }
    }

    /**
     * Removal itself is done by RemoveAppJob through the job queue.
     */
    public void removeWebApp(RunwayApp runwayApp) {
        RemoveAppJob removeAppJob = new RemoveAppJob(runwayApp);
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(removeAppJob);
    }

    /**
     * Start a new web app.
     *
     * @param onApplicationRunning Will be called if the web app is starting to call the command line on client
     * @param onError              Will be called if the web app cannot be resolved to a valid url.
     */
    private void startWebApp(RunwayApp runwayApp, Runnable onApplicationRunning, Runnable onError) {
        // Matching uses RunwayApp.equals against the cached apps. Only missing values (null) are
        // filled in; colors or an icon given by the new app are never overwritten.
        RunwayApp alreadyExistingApp =
                getAvailableApplications().stream().filter(x -> x.equals(runwayApp)).findFirst().orElse(null);

        // take over colors and icon from the locally known app if the new one has none
        if (alreadyExistingApp != null) {
            if ((runwayApp.getBackgroundColor() == null) && (alreadyExistingApp.getBackgroundColor() != null)) {
                runwayApp.setBackgroundColor(alreadyExistingApp.getBackgroundColor());
            }

            if ((runwayApp.getTextColor() == null) && (alreadyExistingApp.getTextColor() != null)) {
                runwayApp.setTextColor(alreadyExistingApp.getTextColor());
            }

            if ((runwayApp.getIconUrl() == null) && (alreadyExistingApp.getIconUrl() != null)) {
                runwayApp.setIconUrl(alreadyExistingApp.getIconUrl());
            }
        }

        // The callbacks are set before the job is filed. onApplicationRunning and onError are only
        // passed on here; BootstrapJob decides when they run.
        BootstrapJob bootstrapJob = new BootstrapJob(runwayApp);
        bootstrapJob.setOnApplicationRunning(onApplicationRunning);
        bootstrapJob.setOnError(onError);
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(bootstrapJob);
    }

    /**
     * Processes found running from the data root but not tracked are only logged, never killed. A
     * tracked process is dropped when it has no error text and no live runway subprocess has its
     * pid. Its stdout and stderr log files are deleted, and listeners are notified even if
     * something fails.
     */
    public void truncateOldWebApps() {
        try {
            synchronized (runwayProcesses) {
                // clear old processes
                List<ProcessHandle> processList = getAllRunwaySubProcesses();
                for (ProcessHandle processHandle : processList) {
                    RunwayProcess runwayProcess =
                            runwayProcesses.stream().filter(x -> x.getProcessId() == processHandle.pid()).findFirst().orElse(null);
                    if (runwayProcess == null) {
                        logger().atInfo()
                                .log("There is no known runway app for process {} ({})", processHandle::pid,
                                        () -> processHandle.info().command().orElse("<unknown>"));
                    }
                }

                List<RunwayProcess> nonExistingRunwayProcesses = new ArrayList<>();
                for (RunwayProcess runwayProcess : runwayProcesses) {
                    ProcessHandle existingProcessHandle = processList.stream().filter(x -> x.pid() == runwayProcess.getProcessId()).findFirst().orElse(null);
                    // Processes carrying an error text are kept even when dead, so the error stays
                    // visible in the list.
                    if (StringHelper.isEmpty(runwayProcess.getErrorText()) && (existingProcessHandle == null || !existingProcessHandle.isAlive())) {
                        nonExistingRunwayProcesses.add(runwayProcess);
                    }
                }

                if (!nonExistingRunwayProcesses.isEmpty()) {
                    for (RunwayProcess oldRunwayProcess : nonExistingRunwayProcesses) {
                        // Both deletions share one try, so a failure on the stdout log skips the
                        // stderr log of that process. The process is still removed from the list.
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
                            logger().atError().withThrowable(e)
                                    .log("Could not remove log files for old runway process {} ({})", oldRunwayProcess::getProcessId,
                                            () -> oldRunwayProcess.getRunwayApp().getBaseUrl());
                        }

                    }
                    // This removal triggers the invalidation listener and therefore a save of the
                    // process file.
                    runwayProcesses.removeAll(nonExistingRunwayProcesses);
                }

            }
        } finally {
            fireProcessesChanged();
        }
    }

    /**
     * Runs on the calling thread. Cleared weak references are skipped, and an exception from one
     * listener is logged so the remaining listeners are still called.
     */
    private void fireProcessesChanged() {
        processChangeListeners.forEach(x -> {
            ProcessChangeListener processChangeListener = x.get();
            if (processChangeListener != null) {
                try {
                    processChangeListener.runningProcessesChanged();
                } catch (Exception e) {
                    logger().atError().withThrowable(e)
                            .log("An error occurred while informing {} about process changes.",
                                    () -> processChangeListener.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Checks if the runway client should be closed after start of an app via command line.
     *
     * @param parentJob the job of the started app, its app is compared with the one given on the command line.
     */
    public void checkForAutoClosing(BootstrapJob parentJob) {
        // Auto-close happens only on Windows, only with the close-after-start setting on, and only
        // for the app whose base URL was given on the command line.
        if ((parentJob == null) || (RunwaySettingsManager.INSTANCE.getOperatingSystem() != OperatingSystemEnum.windows) ||
                (!RunwaySettingsManager.INSTANCE.isCloseAfterApplicationStart()) ||
                (baseUrlStartedByProgramArguments == null) ||
                (!baseUrlStartedByProgramArguments.equals(parentJob.getRunwayApp().getBaseUrl()))
        ) {
            return;
        }

        // yes, it should be closed...
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger().atError().withThrowable(e).log("Could not delay the shutdown");
            }
            if (ProcessingJobsManager.INSTANCE.noActiveJobInQueue()) {
                Runway.tearDown(false);
            }
        }).start();
    }

    /**
     * Only a weak reference is stored, so the caller must keep its own strong reference or the
     * listener silently stops being called.
     */
    public void addProcessListChangeListener(ProcessChangeListener processChangeListener) {
        synchronized (processChangeListeners) {
            processChangeListeners.add(new WeakReference<>(processChangeListener));
        }
    }

    /**
     * Also purges cleared references. Matching uses equals, so every registration equal to the
     * given listener is removed.
     */
    public void removeProcessListChangeListener(ProcessChangeListener processChangeListener) {
        synchronized (processChangeListeners) {
            processChangeListeners.removeIf(x -> x.get() == null || processChangeListener.equals(x.get()));
        }
    }

    /**
     * Listeners are notified in finally, so they hear about the change even if adding failed
     * partway.
     */
    public void addRunwayProcesses(List<RunwayProcess> runwayProcesses) {
        try {
            synchronized (this.runwayProcesses) {
                addRunwayProcessesNoEvent(runwayProcesses);
            }
        } finally {
            fireProcessesChanged();
        }
    }

    /**
     * The closeHandlerExists flag keeps a process added a second time from getting a second exit
     * handler. The list itself does not reject duplicates.
     */
    private void addRunwayProcessesNoEvent(List<RunwayProcess> runwayProcesses) {
        this.runwayProcesses.addAll(runwayProcesses);
        runwayProcesses
                .stream()
                .filter(x -> !x.closeHandlerExists())
                .forEach(this::addCloseHandler);
    }

    private void addCloseHandler(RunwayProcess runwayProcess) {
        logger().atInfo().log("Adding exit handler for runway process {}", runwayProcess::getProcessId);
        // The flag is set before the placeholder check, so placeholder processes are also marked
        // and never checked again.
        runwayProcess.setCloseHandlerExists(true);

        if (runwayProcess.getProcessHandle() instanceof NonExistingProcessHandle) {
            return;
        }

        // CompletableFuture runs the consumer when the process ends, or immediately if it has
        // already ended.
        runwayProcess.getProcessHandle().onExit().thenAccept(new OnExitProcessHandleConsumer(runwayProcess));
    }

    /**
     * Matches by RunwayApp.equals; the String overload below matches by exact base URL instead.
     */
    public List<RunwayProcess> getProcessesForApp(RunwayApp runwayApp) {
        synchronized (runwayProcesses) {
            return runwayProcesses.stream().filter(x -> x.getRunwayApp().equals(runwayApp)).collect(Collectors.toList());
        }
    }

    public List<RunwayProcess> getProcessesForApp(String baseUrl) {
        synchronized (runwayProcesses) {
            return runwayProcesses.stream().filter(x -> x.getRunwayApp().getBaseUrl().equals(baseUrl))
                    .collect(Collectors.toList());
        }
    }

    public List<RunwayProcess> getLivingProcesses () {
        synchronized (runwayProcesses) {
            return runwayProcesses.stream().filter(RunwayProcess::isAlive).collect(Collectors.toList());
        }
    }

    /**
     * Removing the process triggers a save; listeners are notified even if the removal throws.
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
     * The process leaves the list before it is destroyed, so it disappears from the list even if
     * killing fails. Placeholder handles and dead processes are only removed. An
     * UnsupportedOperationException from destroying is logged.
     */
    public void killProcess(RunwayProcess runwayProcess) {
        logger().atInfo().log("Killing and unregistering process {}", runwayProcess::getProcessId);
        try {
            synchronized (runwayProcesses) {
                runwayProcesses.remove(runwayProcess);
            }
            if (runwayProcess.isAlive() && !(runwayProcess.getProcessHandle() instanceof NonExistingProcessHandle )) {
                runwayProcess.destroy();
            }
        } catch (UnsupportedOperationException e) {
            logger().atError().withThrowable(e).log("Could not kill process");
        } finally {
            fireProcessesChanged();
        }
    }

    /**
     * Records one timestamp in three places: the given app, every equal cached app (the set
     * returned by getAvailableApplications holds the cached objects), and the modification time of
     * the app's storage file. Listeners are notified even if touching the file failed.
     */
    public void noticeRunwayAppStarted(RunwayApp runwayApp) {
        File file = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp);
        long timeMillis = System.currentTimeMillis();
        runwayApp.setLastUsageTime(new Date(timeMillis));
        getAvailableApplications().stream().filter(x -> x.equals(runwayApp))
                .forEach(x -> x.setLastUsageTime(runwayApp.getLastUsageTime()));
        try {
            Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(timeMillis));
        } catch (IOException e) {
            logger().atError().withThrowable(e)
                    .log("Could not update modification time for runway app {} at {}", runwayApp, file);
        }
        availableApplicationsListListeners.stream().filter(Objects::nonNull)
                .forEach(RunwayAppListListener::runwayAppListWasChanged);
    }
}
