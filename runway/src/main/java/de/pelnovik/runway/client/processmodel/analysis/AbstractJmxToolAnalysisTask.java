/*
 * Lets analysis tasks act on the target JVM in two ways: by running a JDK command-line tool with
 * its output written to a file, or by running code against the process's JMX connection. Failures
 * on either path set the task's error status instead of throwing, so callers check the status
 * afterwards.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.JmxConnectionExecutor;
import de.pelnovik.runway.client.helper.JmxHelper;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

public abstract class AbstractJmxToolAnalysisTask extends AbstractAnalysisTask {

	protected AbstractJmxToolAnalysisTask(AnalysisJob analysisJob, String text) {
		super(analysisJob, text);
	}
	
	public void startJavaBin(Path outputFile, String executableName, String... args) {
		// On Windows the tool name gets .exe appended, so callers pass the bare name, such as
		// jcmd.
		if(RunwaySettingsManager.INSTANCE.getOperatingSystem() == OperatingSystemEnum.windows) {
			executableName = executableName + ".exe";
		}
		
		RunwayAppJavaRuntime firstAvailableRuntime = JavaRuntimeManager.INSTANCE.getFirstAvailableRuntime(getRunwayApp());
		String path = firstAvailableRuntime.getPath();
		File binDirectory = new File(path, "bin");
		// The bin directory of the app's first available runtime is tried first, then the one of
		// the JVM running this program. If neither exists, the task ends in error and nothing is
		// started.
		if(!binDirectory.exists()) {
			logger().atWarn().log("Could not find java bin directory {}", binDirectory::getAbsolutePath);
			binDirectory = new File(new File(System.getProperty("java.home")), "bin");
			if(!binDirectory.exists()) {
				logger().atError().log("Could not find runway java bin directory {}", binDirectory::getAbsolutePath);
				setStatusToError(Translator.translate("runway.msg.Could_not_start_java_tool", executableName), null);
				return;
			}
		}
		File executableFile = new File(binDirectory, executableName);
		// The executable gets the same fallback even when the runtime's bin directory exists, so a
		// tool missing there is still looked up under java.home.
		if(!executableFile.exists()) {
			logger().atWarn().log("Could not find executable in java bin directory {}", executableFile::getAbsolutePath);
			executableFile = new File(new File(new File(System.getProperty("java.home")), "bin"), executableName);
			if(!executableFile.exists()) {
				logger().atWarn().log("Could not find executable in runway java bin directory {}", executableFile::getAbsolutePath);
				setStatusToError(Translator.translate("runway.msg.Could_not_start_java_tool", executableName), null);
				return;
			}
		}
		// The tool runs in the directory that holds the output file, so relative file names in its
		// arguments resolve there.
		startProcess(outputFile.getParent().toFile(), executableFile, args, outputFile);
	}
	
	private void startProcess(File workingDirectory, File executable, String[] args, Path outputFile) {
		// The command is the executable's absolute path followed by the arguments; for args
		// {"1234", "JFR.start"} it has three entries.
		String[] command = new String[args.length + 1];
		command[0] = executable.getAbsolutePath();
		System.arraycopy(args, 0, command, 1, args.length);
		
		String tmpCommad = workingDirectory.getAbsolutePath() + " - " +
				Arrays.stream(command).collect(Collectors.joining(" "));
		try {
 			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.directory(workingDirectory);
			
			// Standard output replaces the file's earlier content and standard error is merged
			// into it, so the file holds the tool's whole console output.
			processBuilder.redirectOutput(outputFile.toFile());
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			// Blocks until the tool exits, so the finish line is appended after everything the
			// tool wrote.
			process.waitFor();
			logger().atInfo().log("Finished running command '{}'", () -> String.join(" ", processBuilder.command()));
			
			FileHelper.appendToFile(outputFile, "Finished command '" + tmpCommad + "'");
		} catch(Exception e) {
			setStatusToError(Translator.translate("runway.msg.Could_not_start_java_tool", tmpCommad), e);
			FileHelper.appendToFile(outputFile, "Could not execute '" + tmpCommad + "'");
			FileHelper.appendToFile(outputFile, e.toString());
		}
	}
	
	public final void onJmx(JmxConnectionExecutor executor) {
		try {
			JmxHelper.onJmx(executor, getRunwayProcess());
		} catch(Exception e) {
			// The error message names the process's JMX port.
			setStatusToError(Translator.translate("runway.msg.Could_not_bind_jmx", getRunwayProcess().getJmxPort()), e);
		}
	}
}
