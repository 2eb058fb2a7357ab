/*
 * Writes a heap dump of the target process to HeapDump.hprof in the analysis temp directory. It
 * uses jmap when no JMX port is set and the HotSpotDiagnosticMXBean proxy otherwise. The task adds
 * no steps and finishes within doTask; jmap's console output goes to HeapDump.log.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import com.sun.management.HotSpotDiagnosticMXBean;

import de.pelnovik.runway.client.Translator;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisHeapDumpTask extends AbstractJmxToolAnalysisTask {

	private final static Logger LOGGER = LogManager.getLogger(AnalysisHeapDumpTask.class);
	private Path outputLogFile;
	private Path outputFile;
	

	public AnalysisHeapDumpTask(AnalysisJob analysisJob) {
		super(analysisJob, Translator.translate("runway.taskdesc.HeapDump"));
	}

	@Override
	protected void doTask() {
		try {
			outputLogFile = getAnalysisSetting().getTempDirectory().resolve("HeapDump.log");
		} catch(Exception e) {
			setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", outputLogFile), e);
			return;
		}
		try {
			outputFile = getAnalysisSetting().getTempDirectory().resolve("HeapDump.hprof");
		} catch(Exception e) {
			setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", outputFile), e);
			return;
		}
	
		if(getRunwayProcess().getJmxPort() < 0) {
			// jmap gets the bare name HeapDump.hprof, which lands in the temp directory because
			// the tool runs in the directory holding HeapDump.log.
			startJavaBin(outputLogFile, "jmap", "-dump:live,format=b,file=HeapDump.hprof", ""+getRunwayProcess().getProcessId());
		} else {
			onJmx(this::fetchHeapDumpByJmx);
		}
		// Reached after either path, including one that has already set error status.
		setStatusToFinished();
	}

	private void fetchHeapDumpByJmx(MBeanServerConnection mBeanServerConnection) throws Exception {

		HotSpotDiagnosticMXBean hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(mBeanServerConnection, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
		// true dumps only live objects, the same as the live option on the jmap path.
		hotspotMBean.dumpHeap(outputFile.toAbsolutePath().toString(), true);
	}

	@Override
	protected Logger logger() {
		return LOGGER;
	}

}
