/*
 * Runs a JDK command-line tool for a captured process and stores its combined output in a file.
 * startJavaBin resolves the executable, preferring the app's first available runtime and falling
 * back to the JVM running Runway. startProcess then runs it synchronously and appends a status
 * line to the same output file.
 */
package de.pelnovik.runway.client.analysis;

import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartJavaBin {

    private static final Logger LOGGER = LogManager.getLogger(StartJavaBin.class);

    public static void startJavaBin(ProcessDebugInfo runwayDebugInfo, Path outputFile, String executableName, String... args) {
        // On Windows the .exe suffix is added, so "jcmd" is looked up as jcmd.exe.
        if (RunwaySettingsManager.INSTANCE.getOperatingSystem() == OperatingSystemEnum.windows) executableName += ".exe";

        RunwayAppJavaRuntime firstAvailableRuntime = JavaRuntimeManager.INSTANCE.getFirstAvailableRuntime(runwayDebugInfo.getRunwayProcess().getRunwayApp());
        String path = firstAvailableRuntime.getPath();
        File binDirectory = new File(path, "bin");
        // A missing runtime bin directory falls back to java.home/bin of the current JVM; if that
        // is missing too, nothing runs and only an error is logged.
        if (!binDirectory.exists()) {
            LOGGER.atWarn().log("Could not find java bin directory {}", binDirectory::getAbsolutePath);
            binDirectory = new File(new File(System.getProperty("java.home")), "bin");
            if (!binDirectory.exists()) {
                LOGGER.atError().log("Could not find runway java bin directory {}", binDirectory::getAbsolutePath);
                return;
            }
        }

        File executableFile = new File(binDirectory, executableName);
        // The executable has its own fallback: even when the runtime bin directory exists, a tool
        // absent there is searched for in java.home/bin.
        if (!executableFile.exists()) {
            LOGGER.atWarn().log("Could not find executable in java bin directory {}", executableFile::getAbsolutePath);
            executableFile = new File(new File(new File(System.getProperty("java.home")), "bin"), executableName);
            if (!executableFile.exists()) {
                LOGGER.atWarn().log("Could not find executable in runway java bin directory {}", executableFile::getAbsolutePath);
                return;
            }
        }

        // The tool runs in the output file's directory.
        startProcess(outputFile.getParent().toFile(), executableFile, args, outputFile);
    }

    private static void startProcess(File workingDirectory, File executable, String[] args, Path outputFile) {
        // The command is the executable's absolute path followed by args; for example, two args
        // give a three-element array.
        String[] command = new String[args.length + 1];
        command[0] = executable.getAbsolutePath();
        System.arraycopy(args, 0, command, 1, args.length);
        String tmpCommad = workingDirectory.getAbsolutePath() + " - " + Arrays.stream(command).collect(Collectors.joining(" "));
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(workingDirectory);
            // Standard output and error both go to the output file, replacing its content; the
            // status line is appended only after waitFor returns, so it follows the tool's own
            // output.
            processBuilder.redirectOutput(outputFile.toFile());
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            process.waitFor();
            LOGGER.atInfo().log("Finished running command '{}'", () -> String.join(" ", processBuilder.command()));
            FileHelper.appendToFile(outputFile, "Finished command '" + tmpCommad + "'");
        } catch (Exception e) {
            LOGGER.atError().withThrowable(e).log("Could not execute '{}'", tmpCommad);
            FileHelper.appendToFile(outputFile, "Could not execute '" + tmpCommad + "'");
            FileHelper.appendToFile(outputFile, e.toString());
        }
    }
}
