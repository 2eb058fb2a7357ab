/*
 * Launches the configured application as a separate Java process and registers it with the
 * running-app manager. doTask asks buildCommand for the argument list, which calls the private
 * builders in a fixed order: Java executable, class or module path, JMX and debug options,
 * parameters, native path, system properties, heap, networking, fixed properties and finally the
 * start class. Before starting, old stdout and stderr logs are pruned, and the new process's
 * output is redirected to files named with a fresh UUID. Errors are forwarded to the parent
 * bootstrap job, and finishing this task also finishes that job.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.NetworkHelper;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.manager.StartedRunwayProcess;
import de.pelnovik.runway.client.remoting.security.CustomSSLSystemProperties;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.LibraryPathTypeEnum;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;
import de.pelnovik.runway.model.RunwayAppLibrary;
import de.pelnovik.runway.model.RunwayAppParameter;
import de.pelnovik.runway.model.RunwayAppProperty;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartingClientTask extends BootstrapTask<BootstrapStep> {

  private static final Logger LOGGER = LogManager.getLogger(StartingClientTask.class);

  public StartingClientTask(BootstrapJob bootstrapJob) {
    super(bootstrapJob, Translator.translate("runway.taskdesc.StartingApplication"));
  }

  /**
   * Returns the argument list for ProcessBuilder. A jmxPort of zero or below means no JMX, and
   * parameter and property values have their ${...} placeholders substituted first.
   */
  public static List<String> buildCommand(RunwayAppJavaRuntime runtime, RunwayApp runwayApp, int jmxPort)
      throws Exception {
    List<String> cmdParts = new ArrayList<>();
    cmdParts.add(RunwaySettingsManager.INSTANCE.composeRuntimeExecutableFile(runtime, "java").toPath().toAbsolutePath().toString());

    // The class path follows the executable directly. It is either a -classpath pointing at a
    // manifest-only jar or an @argfile, depending on whether any module path library exists.
    buildClassPath(cmdParts, runwayApp);

    if (jmxPort > 0) {
      cmdParts.add("-DRUNWAY_RMI_PORT=" + jmxPort);
      LOGGER.atDebug().log("JMX was opened at port " + jmxPort);
    } else {
      LOGGER.atWarn().log("No JMX could be opened, because the java management module is not present, or no port is free");
    }

    if (!StringHelper.isEmpty(runwayApp.getDebuggingPort())) {
      // The debug agent listens only on the loopback address, and with suspend=n the application
      // starts without waiting for a debugger.
      cmdParts.add("-agentlib:jdwp=transport=dt_socket,address=127.0.0.1:" + runwayApp.getDebuggingPort() + ",suspend=n,server=y");
    }

    for (RunwayAppParameter parameter : runwayApp.getParameters()) {
      // Parameters are added as they are after substitution, so each value must already be a
      // complete JVM argument.
      cmdParts.add(replaceFormulasInProperties(parameter.getValue(), runwayApp, runtime));
    }

    buildNativePath(cmdParts, runwayApp);

    for (RunwayAppProperty runwayAppProperty : runwayApp.getProperties()) {
      cmdParts.add("-D" + runwayAppProperty.getKey() + "=" + replaceFormulasInProperties(runwayAppProperty.getValue(), runwayApp, runtime));
    }

    if (!StringHelper.isEmpty(runwayApp.getHeapSize())) {
      cmdParts.add("-Xmx" + runwayApp.getHeapSize().trim());
      // -Xms is only considered when -Xmx is set; an initial heap size alone is ignored.
      if (!StringHelper.isEmpty(runwayApp.getInitialHeapSize())) {
        cmdParts.add("-Xms" + runwayApp.getInitialHeapSize().trim());
      }
    }

    buildNetworkingProperties(cmdParts, runwayApp);

    // Switches off message lookups in Log4j 2 for the started application, whatever its own
    // configuration says.
    cmdParts.add("-Dlog4j2.formatMsgNoLookups=true");

    if (Runway.getRunningVersion() != null) {
      cmdParts.add("-DEMPIC_LAUNCHER_INFORMATION=PELNOVIK Runway " + Runway.getRunningVersion().getAsString());
    } else {
      cmdParts.add("-DEMPIC_LAUNCHER_INFORMATION=PELNOVIK Runway");
    }

    // A start class with a slash, such as "com.app/com.app.Main", is passed after -m as module and
    // main class; otherwise it is a plain main class name. Because it comes last, every earlier
    // entry goes to the JVM, not to the application.
    if (runwayApp.getStartClass().contains("/")) {
      //seems to be module
      cmdParts.add("-m");
      cmdParts.add(runwayApp.getStartClass());
    } else {
      cmdParts.add(runwayApp.getStartClass());
    }
    return cmdParts;
  }

  @Override
  protected void doTask() {
    try {
      RunningRunwayAppManager.INSTANCE.noticeRunwayAppStarted(runwayApp());

      // -1 marks JMX as disabled; buildCommand then adds no port property and logs a warning
      // instead.
      final int jmxPort;
      if (JavaRuntimeManager.INSTANCE.isJmxEnabled(getParentJob().getChosenRuntime(), runwayApp())) {
        jmxPort = NetworkHelper.findOpenPort();
      } else {
        jmxPort = -1;
      }

      List<String> cmdParts = buildCommand(getParentJob().getChosenRuntime(), runwayApp(), jmxPort);

      // The joined line is only for logging; the process receives the separate list entries, so
      // arguments containing spaces are not split.
      String commandLine = String.join(" ", cmdParts);
      //keep the authentication password out of the log
      String password = runwayApp().getAuthenticationPassword();
      // Any occurrence of a non-empty authentication password, for example one substituted through
      // ${AUTHENTICATION_PASSWORD}, is masked in the log only; the real command keeps it.
      String loggedCommandLine = password == null || password.isEmpty() ? commandLine : commandLine.replace(password, "****");
      LOGGER.info(() -> loggedCommandLine);

      ProcessBuilder processBuilder = new ProcessBuilder(cmdParts)
          .directory(RunwaySettingsManager.INSTANCE.composeNativePath(runwayApp()));

      // When a test tool directory is set, the child gets environment variables pointing at it,
      // with the directory's parent as home. A java agent jar from its misc folder is also
      // injected through JAVA_TOOL_OPTIONS.
      if (Runway.qfTestDir != null) {
        final Map<String, String> environmentVariables = processBuilder.environment();
        environmentVariables.put("QFTEST_HOME", Runway.qfTestDir.getParentFile().getAbsolutePath());
        environmentVariables.put("QFTEST_VERSIONDIR", Runway.qfTestDir.getAbsolutePath());
        environmentVariables.put("QFTEST_LOGDIR", RunwaySettingsManager.INSTANCE.getApplicationDataRoot().getAbsolutePath());
        environmentVariables.put("QFTEST_SERVERNAME", "qftest");
        environmentVariables.put("QFTEST_SERVERHOST", "localhost:3543");
        environmentVariables.put("QFTEST_CLIENTNAME", StringHelper.isEmpty(runwayApp().getDisplayName()) ? "client1" : runwayApp().getDisplayName());
        environmentVariables.put("QFTEST_CLIENTID", "0");
        environmentVariables.put("QFTEST_INSTRUMENT_EVENT_QUEUE", "true");
        environmentVariables.put("JAVA_TOOL_OPTIONS", "-javaagent:\"" + new File(Runway.qfTestDir, "misc" + File.separator + "qfconnect.jar").getAbsolutePath() + "\"");
      }

      // Pruning runs before the new log files are created and only touches files older than seven
      // days, so this start's logs are not removed here.
      deleteOldLogFiles();

      // One UUID names both log files and is stored in the StartedRunwayProcess below, tying this
      // start's output to its process entry.
      String loggingUUId = UUID.randomUUID().toString();
      File stdErrLoggingFile = RunwaySettingsManager.INSTANCE.getStdErrLoggingFile(loggingUUId, runwayApp());
      File stdOutLoggingFile = RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(loggingUUId, runwayApp());
      processBuilder.redirectError(stdErrLoggingFile);
      processBuilder.redirectOutput(stdOutLoggingFile);

      Process curProcess = processBuilder.start();
      RunningRunwayAppManager.INSTANCE.addRunwayProcesses(Collections.singletonList(
          new StartedRunwayProcess(loggingUUId, curProcess, runwayApp(), jmxPort)));

      setStatusToFinished();
    } catch (Exception e) {
      setStatusToError(Translator.translate("runway.msg.Could_not_start_application"), e);
    }
    // Runs after both success and failure, so the list of available applications is refreshed
    // either way.
    RunningRunwayAppManager.INSTANCE.resolveAvailableApplications();
  }

  /**
   * Any module path library, ordinary or signed, moves the whole class path into an argfile;
   * without one a manifest jar is used.
   */
  private static void buildClassPath(List<String> cmdParts, RunwayApp runwayApp) throws IOException {
    boolean hasModulePaths = runwayApp.getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem()).stream().anyMatch(x -> LibraryPathTypeEnum.modulepath == x.getLibraryType());
    if (!hasModulePaths) {
      hasModulePaths = runwayApp.getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem()).stream().anyMatch(x -> LibraryPathTypeEnum.modulepath == x.getLibraryType());
    }

    if (hasModulePaths) {
      buildArgFile(cmdParts, runwayApp);
    } else {
      buildManifestJar(cmdParts, runwayApp);
    }
  }

  /**
   * Builds a jar containing only a manifest whose Class-Path lists every class path library,
   * signed ones first, and passes that jar as the sole -classpath entry. Entries are absolute file
   * URIs separated by spaces, so a library at /opt/a b.jar becomes file:/opt/a%20b.jar and its
   * space cannot split the list.
   */
  private static void buildManifestJar(List<String> cmdParts, RunwayApp runwayApp) throws IOException {
    ArrayList<String> classPathLibraryPaths = new ArrayList<>();
    runwayApp.getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
        .stream()
        .filter(x -> LibraryPathTypeEnum.classpath == x.getLibraryType())
        .map(x -> RunwaySettingsManager.INSTANCE.composeAbsoluteSignedLibraryFilePath(runwayApp, x))
        .forEach(classPathLibraryPaths::add);
    runwayApp.getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
        .stream()
        .filter(x -> LibraryPathTypeEnum.classpath == x.getLibraryType())
        .map(x -> RunwaySettingsManager.INSTANCE.composeAbsoluteLibraryFilePath(runwayApp, x))
        .forEach(classPathLibraryPaths::add);

    String jarCollection = classPathLibraryPaths.stream()
        .map(x -> new File(x).toURI().toASCIIString())
        .collect(Collectors.joining(" "));

    File jarFile = File.createTempFile("runway", ".jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, jarCollection);
    // No entries are added; closing the stream right away completes a jar that holds just the
    // manifest.
    JarOutputStream jarOutputStream = new JarOutputStream(FileHelper.lockAndOpenToWrite(jarFile), manifest);
    jarOutputStream.close();

    cmdParts.add("-classpath");
    cmdParts.add(jarFile.getAbsolutePath());
  }

  /**
   * Writes an argfile holding a -classpath line and a -p module path line, and passes it to the
   * java launcher as "@" plus its absolute path. Unlike the manifest jar, entries here are
   * relative library paths joined with the platform path separator, ";" on Windows and ":"
   * elsewhere.
   */
  private static void buildArgFile(List<String> cmdParts, RunwayApp runwayApp) throws IOException {
    File argFile = File.createTempFile("runway", ".argfile");

    try (BufferedWriter writer = new BufferedWriter(new FileWriter(argFile))) {
      ArrayList<String> classPathLibraryPaths = new ArrayList<>();
      runwayApp.getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
          .stream()
          .filter(x -> LibraryPathTypeEnum.classpath == x.getLibraryType())
          .map(x -> RunwaySettingsManager.INSTANCE.composeRelativeSignedLibraryFile(runwayApp, x))
          .forEach(classPathLibraryPaths::add);

      runwayApp.getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
          .stream()
          .filter(x -> LibraryPathTypeEnum.classpath == x.getLibraryType())
          .map(x -> RunwaySettingsManager.INSTANCE.composeRelativeLibraryFile(runwayApp, x))
          .forEach(classPathLibraryPaths::add);

      // With no class path libraries the joined string is empty, and the option is left out
      // entirely rather than written with an empty value; the module path below follows the same
      // rule.
      String classPaths = String.join(File.pathSeparator, classPathLibraryPaths);
      if (!classPaths.isEmpty()) {
        writer.write("-classpath\n");
        writer.write(classPaths);
        writer.write("\n");

      }

      ArrayList<String> modulePathLibraryPaths = new ArrayList<>();
      runwayApp.getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
          .stream()
          .filter(x -> LibraryPathTypeEnum.modulepath == x.getLibraryType())
          .map(x -> RunwaySettingsManager.INSTANCE.composeRelativeSignedLibraryFile(runwayApp, x))
          .forEach(modulePathLibraryPaths::add);

      runwayApp.getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
          .stream()
          .filter(x -> LibraryPathTypeEnum.modulepath == x.getLibraryType())
          .map(x -> RunwaySettingsManager.INSTANCE.composeRelativeLibraryFile(runwayApp, x))
          .forEach(modulePathLibraryPaths::add);

      String modulePaths = String.join(File.pathSeparator, modulePathLibraryPaths);
      if (!modulePaths.isEmpty()) {
        writer.write("-p\n");
        writer.write(modulePaths);
        writer.write("\n");
      }
    }
    cmdParts.add("@" + argFile.getAbsolutePath());
  }

  /**
   * Substitutes each known ${NAME} placeholder in turn, with a null value becoming an empty
   * string. For example, "${BASE_URL}/api" with no base URL yields "/api"; unknown placeholders
   * are left untouched.
   */
  protected static String replaceFormulasInProperties(String property, RunwayApp runwayApp, RunwayAppJavaRuntime runtime) {
    property = tmpReplace(property, "${BASE_URL}", runwayApp.getBaseUrl());
    property = tmpReplace(property, "${JAVA_HOME}", RunwaySettingsManager.INSTANCE.composeRuntimeHomeDirectory(runtime).getAbsolutePath());
    property = tmpReplace(property, "${WORK_DIR}", RunwaySettingsManager.INSTANCE.composeNativePath(runwayApp).getAbsolutePath());
    property = tmpReplace(property, "${APP_DISPLAY_NAME}", runwayApp.getDisplayName());
    property = tmpReplace(property, "${APP_SYSTEM_ID}", runwayApp.getSystemId());
    property = tmpReplace(property, "${APP_VERSION}", runwayApp.getVersion());
    property = tmpReplace(property, "${PROXY_HOST}", runwayApp.getProxyHost());
    property = tmpReplace(property, "${PROXY_PORT}", "" + runwayApp.getProxyPort());
    property = tmpReplace(property, "${AUTHENTICATION_USER_NAME}", runwayApp.getAuthenticationUserName());
    property = tmpReplace(property, "${AUTHENTICATION_PASSWORD}", runwayApp.getAuthenticationPassword());
    property = tmpReplace(property, "${WEB_APP_VERSION}", runwayApp.getWebAppVersion());
    property = tmpReplace(property, "${START_CLASS}", runwayApp.getStartClass());
    property = tmpReplace(property, "${HEAP_SIZE}", runwayApp.getHeapSize());
    property = tmpReplace(property, "${INITIAL_HEAP_SIZE}", runwayApp.getInitialHeapSize());
    return property;
  }

  /**
   * String.replace substitutes every occurrence, so a placeholder used twice is replaced twice.
   */
  private static String tmpReplace(String originalValue, String magicWord, CharSequence replacement) {
    if (replacement == null) {
      replacement = "";
    }
    return originalValue.replace(magicWord, replacement);
  }

  /**
   * Adds java.library.path only when at least one ordinary or signed library is of native type,
   * creating the native directory first. A failed mkdirs throws, and doTask turns that into a
   * start error.
   */
  private static void buildNativePath(List<String> cmdParts, RunwayApp runwayApp) {
    if (runwayApp.getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
        .stream()
        .anyMatch(x -> LibraryPathTypeEnum.nativepath == x.getLibraryType())
        || runwayApp.getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
        .stream()
        .anyMatch(x -> LibraryPathTypeEnum.nativepath == x.getLibraryType())) {

      //native libraries present: use the native directory as java.library.path
      File nativeDirectory = RunwaySettingsManager.INSTANCE.composeNativePath(runwayApp);
      if (!nativeDirectory.exists()) {
        if (!nativeDirectory.mkdirs()) {
          throw new RunwayRuntimeException("Could not create native folder " + nativeDirectory.getAbsolutePath());
        }
      }
      cmdParts.add("-Djava.library.path=" + nativeDirectory.getAbsolutePath());
    }
  }

  /**
   * SSL settings are always added. For the proxy, the application's own host wins, then the global
   * SYSTEM setting, then a CUSTOM global host and port; with none of these, no proxy property is
   * set.
   */
  private static void buildNetworkingProperties(List<String> cmdParts, RunwayApp runwayApp) {
    cmdParts.addAll(CustomSSLSystemProperties.forSettingsForCmdLine());

    if (runwayApp.getProxyHost() != null) {
      cmdParts.add("-Dhttp.proxyHost=" + runwayApp.getProxyHost());
      cmdParts.add("-Dhttps.proxyHost=" + runwayApp.getProxyHost());
      cmdParts.add("-Dhttp.proxyPort=" + runwayApp.getProxyPort());
      cmdParts.add("-Dhttps.proxyPort=" + runwayApp.getProxyPort());
    } else if ("SYSTEM".equals(RunwaySettingsManager.INSTANCE.getProxyType())) {
      cmdParts.add("-Djava.net.useSystemProxies=true");
    } else if (RunwaySettingsManager.INSTANCE.getProxyType().equals("CUSTOM")) {
      cmdParts.add("-Dhttp.proxyHost=" + RunwaySettingsManager.INSTANCE.getProxyHost());
      cmdParts.add("-Dhttps.proxyHost=" + RunwaySettingsManager.INSTANCE.getProxyHost());
      cmdParts.add("-Dhttp.proxyPort=" + RunwaySettingsManager.INSTANCE.getProxyPort());
      cmdParts.add("-Dhttps.proxyPort=" + RunwaySettingsManager.INSTANCE.getProxyPort());
    }
  }

  /**
   * Removes stderr_*.log and stdout_*.log files, matched case-insensitively, that were last
   * modified more than seven days ago. A null directory or a failed listing returns early, and a
   * failed delete only logs a warning.
   */
  private void deleteOldLogFiles() {
    File loggingDirectory = RunwaySettingsManager.INSTANCE.getLoggingDirectory(runwayApp());
    if (loggingDirectory == null) {
      return;
    }
    File[] toDelete = loggingDirectory.listFiles(x -> {
      return x != null && x.isFile()
          && x.getName().toLowerCase().endsWith(".log")
          && (x.getName().toLowerCase().startsWith("stderr_") || x.getName().toLowerCase().startsWith("stdout_"))
          && (System.currentTimeMillis() - x.lastModified()) > TimeUnit.DAYS.toMillis(7);
    });

    if (toDelete == null || toDelete.length == 0) {
      return;
    }
    for (File file : toDelete) {
      try {
        if (!file.delete()) {
          LOGGER.warn("Could not delete old logfile " + file.getAbsolutePath());
        }
      } catch (Exception e) {
        LOGGER.warn("Could not delete old logfile " + file.getAbsolutePath(), e);
      }
    }
  }

  @Override
  public void setStatusToError(String errorMessage, Exception exception) {
    // Errors of this task also fail the parent job, so the failure shows at job level too.
    super.setStatusToError(errorMessage, exception);
    getParentJob().setStatusToError(errorMessage, exception);
  }

  @Override
  protected void onFinished() {
    // The parent job is marked finished before this task's own completion handling, and the
    // auto-closing check runs last, after both are finished.
    getParentJob().setStatusToFinished();
    super.onFinished();
    RunningRunwayAppManager.INSTANCE.checkForAutoClosing(getParentJob());
  }
}
