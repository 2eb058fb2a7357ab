/*
 * Starts the Runway client either headless (quiet option) or as a JavaFX application, boots Log4j,
 * and hands program arguments to a web app manager. Arguments are first filtered by
 * checkProgramArguments, which consumes the quiet and qftest options into static fields; logging
 * is configured next; then the single instance check decides whether this process continues or
 * defers to an already running instance. On macOS the instance also receives file and URI open
 * events, which are forwarded to the same web app start call on the FX thread. tearDown is the
 * common exit path and sets a flag that other code can poll.
 */
package de.pelnovik.runway.client;

import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.manager.SingleInstanceManager;
import de.pelnovik.runway.client.visualisation.LoginDialog;
import de.pelnovik.runway.client.visualisation.SecurityPasswordDialog;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayVersion;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class Runway extends Application implements OpenURIHandler, OpenFilesHandler {

    /**
     * Matched case-insensitively as a whole argument; selects the path in main that never launches
     * the JavaFX application.
     */
    private static final String OPTION_QUIET = "--quiet";

    /**
     * Matched as a case-insensitive prefix, so the directory follows directly after one separator
     * character, as in "--qftest=/opt/qftest".
     */
    private static final String OPTION_QFTEST = "--qftest";

    /** The qftest installation directory */
    public static File qfTestDir = null;

    /**
     * Written by checkProgramArguments and read once in main to choose between the headless and
     * the JavaFX start.
     */
    private static boolean quietMode = false;

    /**
     * Volatile so that a value set by tearDown on one thread is seen at once by threads polling
     * isTearingDown.
     */
    private static volatile boolean tearingDown = false;

    /**
     * Small bootstrap method to enable Log4J logging.
     * Will use a console and a rolling file logger in case no external config file has been supplied.
     */
    private static void bootLogging() {
        try {
            // Set before any logger is obtained, because Log4j reads these system properties only
            // when it first initializes.
            System.setProperty("log4j2.disable.jmx","true");
            // Lookup order is the application data root first, then the user home; the first
            // readable file wins.
            File configFile = new File(RunwaySettingsManager.INSTANCE.getApplicationDataRoot() + File.separator + "runway_log4j.xml");
            if (!configFile.exists() || !configFile.canRead()) {
                // try a file in the user dir
                configFile = new File(System.getProperty("user.home") + File.separator + "runway_log4j.xml");
            }
            // With no readable file in either place, an in-code configuration logs INFO and above
            // to both stdout and a size-rolled file.
            if (!configFile.exists() || !configFile.canRead()) {
                System.out.println("Could not find Log4J configuration file " + configFile.getAbsolutePath() + ", using basic configuration.");
                // minimal config
                ConfigurationBuilder<BuiltConfiguration> builder
                        = ConfigurationBuilderFactory.newConfigurationBuilder();
                builder.setStatusLevel(Level.INFO);
                builder.setConfigurationName("Default Logging Configuration");
                // basic console appender standard settings
                AppenderComponentBuilder console = builder.newAppender("stdout", "Console");
                LayoutComponentBuilder standard = builder.newLayout("PatternLayout");
                standard.addAttribute("pattern", "%5p %d [%C{3}] - %m%n");
                console.add(standard);
                builder.add(console);
                // add rolling file appender
                // common trigger policiy
                ComponentBuilder triggeringPolicies = builder.newComponent("Policies")
                        .addComponent(builder.newComponent("SizeBasedTriggeringPolicy")
                                .addAttribute("size", "10M")
                        );
                AppenderComponentBuilder rollingFile = builder.newAppender("rolling", "RollingFile");
                // The active log is written to the application data root and rolls over at 10 MB,
                // into numbered files beside it.
                File loggingFile = new File(RunwaySettingsManager.INSTANCE.getApplicationDataRoot(), "logging.log");
                rollingFile.addAttribute("fileName", loggingFile.getAbsolutePath());
                // Rolled files carry the date in month-day-year form plus the %i counter, which
                // restarts for each date.
                rollingFile.addAttribute("filePattern", new File(loggingFile.getParentFile(), "rolling-%d{MM-dd-yy}-%i.log").getAbsolutePath());
                rollingFile.addComponent(triggeringPolicies);
                // set standard on defined default to both file and console
                LayoutComponentBuilder standard1 = builder.newLayout("PatternLayout");
                standard1.addAttribute("pattern", "%5p %d [%C{3}] - %m%n");
                rollingFile.add(standard1);
                builder.add(rollingFile);
                // bind root logger to console and rolling file
                RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.INFO);
                rootLogger.add(builder.newAppenderRef("stdout"));
                rootLogger.add(builder.newAppenderRef("rolling"));
                builder.add(rootLogger);
                // The settings are logged only in this branch; with an external file they are not
                // written here.
                Configurator.initialize(builder.build());
                LogManager.getLogger(Runway.class).info("Logging initialized");
                RunwaySettingsManager.INSTANCE.logSettings();
            }
            else {
                // Takes effect only if Log4j has not been initialized earlier in this process,
                // which is why this method runs before the first getLogger call in main and start.
                System.setProperty("log4j.configurationFile", configFile.getAbsolutePath());
                LogManager.getLogger(Runway.class).info("Using Log4J configuration file " + configFile.getAbsolutePath());
            }
        } catch (Exception e) {
            System.err.println("Could not initialize logging");
            e.printStackTrace();
        }

    }

    /**
     * Checks for invalid program arguments and populates local configuration
     * @param acceptQuietOption if set, the quiet option is taken over into the local configuration
     * @return any left over arguments
     */
    public static List<String> checkProgramArguments(final String[] programArgs, final boolean acceptQuietOption) {
        // A null array and null elements are skipped. The quiet option is matched
        // case-insensitively and consumed only when acceptQuietOption is true; otherwise it is returned
        // like any other argument.
        final List<String> returnValue = new ArrayList<>();
        if (programArgs != null && programArgs.length > 0) {
            for (String programArg : programArgs) {
                if (programArg != null) {
                    if (OPTION_QUIET.equalsIgnoreCase(programArg) && acceptQuietOption) {
                        quietMode = true;
                    } else if ((programArg.toLowerCase().startsWith(OPTION_QFTEST))) {
                        // qftest mode!?
                        String tmpQfTestDirOption = programArg.substring(Math.min(OPTION_QFTEST.length() + 1, programArg.length()));
                        // Surrounding double quotes are removed, so "--qftest=\"C:\qf\"" gives
                        // C:\qf.
                        if (tmpQfTestDirOption.startsWith("\"") && tmpQfTestDirOption.endsWith("\"")) {
                            tmpQfTestDirOption = tmpQfTestDirOption.substring(1, tmpQfTestDirOption.length() - 1);
                        }
                        // The qftest option is consumed even when acceptQuietOption is false, and
                        // a directory that does not exist aborts the argument check with an
                        // IllegalArgumentException.
                        qfTestDir =  new File(tmpQfTestDirOption);
                        if (!qfTestDir.exists()) {
                            throw new IllegalArgumentException("Could not find a qftest installation under " + tmpQfTestDirOption);
                        }
                    } else {
                        returnValue.add(programArg);
                    }
                }
            }
        }
        return returnValue;
    }

    public static void main(String[] args) {
        try {
            final List<String> parameters = Runway.checkProgramArguments(args, true);
            // The headless path calls bootLogging itself; the JavaFX path does the same inside
            // start.
            if (quietMode) {
                new Runway();
                bootLogging();
                LogManager.getLogger(Runway.class).atInfo().log("{} Program arguments '{}'", () -> args == null ? "null" : ("" + args.length), () -> args == null ? "null" : String.join(" ", args));
                // A true result means the arguments went to a running instance, so this process
                // exits with code 0; otherwise it starts the web app itself. The two callbacks end
                // the process with exit code 0 and 1 respectively.
                if (!SingleInstanceManager.INSTANCE.tryToStartOnFirstInstance((args != null) ? Arrays.asList(args) : new ArrayList<>())) {
                    RunningRunwayAppManager.INSTANCE.startWebApp(parameters, () -> Runway.tearDown(false), () -> Runway.tearDown(true), true);
                } else {
                    // this only happens when there is already a running instance.
                    Runway.tearDown(false);
                }
            } else {
                // Runs start on the FX application thread, where the arguments are checked a
                // second time.
                Application.launch(args);
            }
        } catch (Throwable e) {
            // Throwable is caught so that even errors during startup leave a trace on disk; the
            // JavaFX toolkit is already running, so the launcher then ends with exit code 1.
            logHardError(e);
            Runway.tearDown(true);
        }
    }

    /**
     * Reports the error through three independent channels (the logger, stderr, and a new file in
     * the user home named with the current milliseconds), each inside its own try, so a failing
     * channel does not stop the others.
     */
    private static void logHardError(Throwable e) {
        // A null Throwable has no stack trace to print, so only a fixed message is written to the
        // file and to stderr.
        if (e == null) {
            try (PrintStream ps = new PrintStream(new File(System.getProperty("user.home"), "runway_hard_error" + System.currentTimeMillis() + ".log"))) {
                ps.println("Caught null exception.");
            } catch (Throwable t) {
                // ignore
            }
            System.err.println("Caught null exception.");
            return;
        }
        try {
            LogManager.getLogger(Runway.class).fatal("A hard error was catched", e);
        } catch (Throwable t) {
            // ignore
        }
        try {
            e.printStackTrace();
        } catch (Throwable t) {
            // ignore
        }
        try (PrintStream ps = new PrintStream(new File(System.getProperty("user.home"), "runway_hard_error" + System.currentTimeMillis() + ".log"))) {
            e.printStackTrace(ps);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * The flag is set first so that code polling isTearingDown can stop while the resources below
     * are closed. System.exit sits in finally, so the JVM ends with 1 for an error or 0 otherwise
     * even when Platform.exit throws.
     */
    public static void tearDown (boolean error) {
        tearingDown = true;
        try {
            LogManager.getLogger(Runway.class).info("Tearing down");
        } catch (Exception e) {
            // ignore
        }
        SingleInstanceManager.INSTANCE.closeSocket();
        HttpConnectionManager.INSTANCE.closeAllDownloadThreads();
        try {
            Platform.exit();
        } catch (Exception e) {
            // ignore
        } finally {
            System.exit(error ? 1 : 0);
        }
    }

    public static boolean isTearingDown() {
        return tearingDown;
    }

    /**
     * @return version information of the running Runway
     */
    public static RunwayVersion getRunningVersion() {
        // A missing resource or any failure while reading it returns the same fallback version; a
        // key absent from the file passes null to RunwayVersion.
        final Properties properties = new Properties();
        try (final InputStream resourceAsStream = Runway.class.getResourceAsStream("/de/pelnovik/runway/version.properties")) {
            if (resourceAsStream == null) {
                return new RunwayVersion("V6.6.6", "6:6:6");
            }
            properties.load(resourceAsStream);
            return new RunwayVersion(properties.getProperty("version"), properties.getProperty("build.timestamp"));
        } catch (Throwable t) {
            LogManager.getLogger(Runway.class).warn("Could not determine running Runway version information", t);
            return new RunwayVersion("V6.6.6", "6:6:6");
        }
    }

    @Override
    public void start(Stage primaryStage) {
        try {
            // use the proxy settings of the operating system
            System.setProperty("java.net.useSystemProxies", "true");
            // Only unnamed JavaFX parameters are checked, so arguments of the form --key=value are
            // not seen here.
            final List<String> programArguments = Runway.checkProgramArguments(getParameters().getUnnamed().toArray(new String[] {}), true);
            bootLogging();
            LogManager.getLogger(Runway.class).atInfo().log("{}/{}/{} Program arguments '{}' / '{}' / '{}'",
                    () -> getParameters().getUnnamed() == null ? "null" : ("" + getParameters().getUnnamed().size()),
                    () -> getParameters().getNamed() == null ? "null" : ("" + getParameters().getNamed().size()),
                    () -> getParameters().getRaw() == null ? "null" : ("" + getParameters().getRaw().size()),
                    () -> getParameters().getUnnamed() == null ? "null" : String.join(" ", getParameters().getUnnamed()),
                    () -> getParameters().getNamed() == null ? "null" : getParameters().getNamed().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";")),
                    () -> getParameters().getRaw() == null ? "null" : String.join(" ", getParameters().getRaw())
            );
            // Here a true result ends this process directly with code 0, before any UI is shown.
            if (SingleInstanceManager.INSTANCE.tryToStartOnFirstInstance(getParameters().getUnnamed())) {
                // this only happens when there is already a running instance.
                System.exit(0);
            }
            // The UI is shown before the credential suppliers are registered and before the web
            // app is started.
            RunwayUi runwayUi = new RunwayUi();
            runwayUi.show(primaryStage);
            // we initialize one of these to be ready...
            HttpConnectionManager.setCredentialsSupplier(LoginDialog.createLoginPasswordSupplier());
            HttpConnectionManager.setSecurityPasswordSupplier(SecurityPasswordDialog.createPasswordSupplier());
            // Open URI and open file events are registered only on macOS; each registration is
            // attempted separately, so one failure still allows the other.
            if (RunwaySettingsManager.INSTANCE.getOperatingSystem() == OperatingSystemEnum.macos) {
                // only on mac os
                try {
                    Desktop.getDesktop().setOpenURIHandler(this);
                    LogManager.getLogger(Runway.class).atInfo().log("URI open handler for MacOS installed");
                } catch (Exception e) {
                    LogManager.getLogger(Runway.class).atError().withThrowable(e).log("Could not install URI handler");
                }

                try {
                    Desktop.getDesktop().setOpenFileHandler(this);
                    LogManager.getLogger(Runway.class).atInfo().log("File open handler for MacOS installed");
                } catch (Exception e) {
                    LogManager.getLogger(Runway.class).atError().withThrowable(e).log("Could not install File handler");
                }
            }
            // get rid of stale webapp archives
            RunningRunwayAppManager.INSTANCE.truncateOldWebApps();
            RunningRunwayAppManager.INSTANCE.startWebApp(programArguments, true);
        } catch (Exception e) {
            logHardError(e);
        }
    }

    @Override
    public void openFiles(OpenFilesEvent e) {
        // A null event or an empty file list is logged and ignored.
        if (e == null) {
            LogManager.getLogger(Runway.class).atWarn().log("NULL File received");
            return;
        }
        if (e.getFiles() == null || e.getFiles().isEmpty()) {
            LogManager.getLogger(Runway.class).atWarn().log("EMPTY File received");
            return;
        }
        LogManager.getLogger(Runway.class).atInfo().log("New File '{}' received", e.getFiles().stream().map(File::getAbsolutePath).collect(Collectors.joining(", ")));
        // hand over to the FX application thread
        Platform.runLater(() -> {
            // All received files are logged, but only the first one is passed to the web app.
            List<String> files = Collections.singletonList(e.getFiles().get(0).getAbsolutePath());
            RunningRunwayAppManager.INSTANCE.startWebApp(files, true);
        });
    }

    @Override
    public void openURI(OpenURIEvent e) {
        if (e == null) {
            LogManager.getLogger(Runway.class).atWarn().log("NULL URL event received");
            return;
        }
        if (e.getURI() == null) {
            LogManager.getLogger(Runway.class).atWarn().log("NULL URL received");
            return;
        }
        // toASCIIString percent-encodes non-ASCII characters, so the string logged and the one
        // passed on have the same form.
        LogManager.getLogger(Runway.class).atInfo().log("New URI '{}' received", e.getURI().toASCIIString());
        // hand over to the FX application thread
        Platform.runLater(() -> {
            List<String> urls = Collections.singletonList(e.getURI().toASCIIString());
            RunningRunwayAppManager.INSTANCE.startWebApp(urls, true);
        });
    }

}
