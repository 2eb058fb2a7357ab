/*
 * Starts a Java Flight Recorder recording in the target process, then waits for it in a step run
 * on the task's own thread. Without a JMX port the recording is started by running jcmd JFR.start
 * against the process id. With a port it is created through a FlightRecorderMXBean proxy. Both
 * paths record for the configured minutes into FlightRecorder.jfr in the temp directory, and
 * onFinished stops a recording that was started over JMX.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.MBeanServerConnection;

import jdk.management.jfr.FlightRecorderMXBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisFlightRecorderTask extends AbstractJmxToolAnalysisTask {

	private final static Logger LOGGER = LogManager.getLogger(AnalysisFlightRecorderTask.class);
	private Path outputLogFile;
	private Path outputFile;
	private FlightRecorderMXBean flightRecorderMXBean = null;
	/**
	 * -1 means no recording was created over JMX; onFinished uses this to decide whether there is
	 * one to stop.
	 */
	private long recordingId = -1L;
	

	public AnalysisFlightRecorderTask(AnalysisJob analysisJob) {
		super(analysisJob, Translator.translate("runway.taskdesc.FlightRecorder"));
	}

	@Override
	protected void doTask() {

		// Old output files are deleted first; a failing delete ends the task in error before any
		// recording starts.
		outputLogFile = getAnalysisSetting().getTempDirectory().resolve("FlightRecorder.log");
		try {
			Files.deleteIfExists(outputLogFile);
		} catch (IOException e) {
			setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", outputLogFile), e);
			return;
		}
		outputFile = getAnalysisSetting().getTempDirectory().resolve("FlightRecorder.jfr");
		try {
			Files.deleteIfExists(outputFile);
		} catch (IOException e) {
			setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", outputFile), e);
			return;
		}
		// A negative JMX port selects jcmd. For a length of 5 minutes, jcmd gets duration=5m and
		// the quoted absolute path of the .jfr file.
		if(getRunwayProcess().getJmxPort() < 0) {
			startJavaBin(outputLogFile, "jcmd", ""+getRunwayProcess().getProcessId(), "JFR.start", 
					"duration=" + getAnalysisSetting().getFlightRecorderLengthMinutes() + "m",
					"filename=\"" + outputFile.toAbsolutePath() + "\"",
					"name=RunwayRecording");
		} else {
			onJmx(this::startFlightRecorder);
		}
		// Both start paths report failure only through the status, so the wait step is added only
		// after a successful start.
		if(isSetToError()) {
			return;
		}
		
		// false runs the wait step on this thread, so doTask returns only once that step's doStep
		// has returned.
		executeSteps(false, new AnalysisWaitFlightRecorderStep(this, getAnalysisSetting().getFlightRecorderLengthMinutes()));
		
	}

	private void startFlightRecorder(MBeanServerConnection mBeanServerConnection) throws Exception {
		flightRecorderMXBean = ManagementFactory.newPlatformMXBeanProxy(mBeanServerConnection, "jdk.management.jfr:type=FlightRecorder", FlightRecorderMXBean.class);	
		Map<String, String> recordingOptions = Map.of(
				"duration", getAnalysisSetting().getFlightRecorderLengthMinutes() + "m",
				"destination", outputFile.toAbsolutePath().toString(),
				"name", "RunwayRecording"
		);
		recordingId = flightRecorderMXBean.newRecording();
		flightRecorderMXBean.setPredefinedConfiguration(recordingId, "default");
		flightRecorderMXBean.setRecordingOptions(recordingId, recordingOptions);
		flightRecorderMXBean.startRecording(recordingId);
	}
	
	@Override
	protected void onFinished() {
		// Only the JMX path sets both fields; after a jcmd start there is no recording here to
		// stop.
		if(flightRecorderMXBean != null && recordingId != -1L) {
			//Stop recording if running
			logger().atWarn().log("Stopping flight recorder recording {}", recordingId);
			try {
				flightRecorderMXBean.stopRecording(recordingId);
			} catch(Exception e) {
				logger().atDebug().withThrowable(e).log("Could not stop flight recorder recording {}", recordingId);
			}
		}
		super.onFinished();
	}
	
	@Override
	protected Logger logger() {
		return LOGGER;
	}

}
