/*
 * Writes a thread dump of the app's process to ThreadDump.txt in the analysis temporary directory.
 * Without a JMX port (a negative value), it passes jstack -l and the process id to startJavaBin.
 * Otherwise onJmx supplies a connection to fetchThreadDumpByJmx, which reads all threads from the
 * remote thread bean and writes their full stacks. The output path is kept in a field so both
 * routes and the JMX callback share it.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;

import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisThreadDumpTask extends AbstractJmxToolAnalysisTask {
    private static final Logger LOGGER = LogManager.getLogger(AnalysisThreadDumpTask.class);
    private Path outputLogFile;


    public AnalysisThreadDumpTask(AnalysisJob analysisJob) {
        super(analysisJob,Translator.translate("runway.taskdesc.ThreadDump"));
    }

    @Override
    protected void doTask() {
        try {
            outputLogFile = getAnalysisSetting().getTempDirectory().resolve("ThreadDump.txt");
        } catch (Exception e) {
            setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", outputLogFile), e);
            return;
        }
        // Example: a port of -1 takes the jstack route, a port of 9010 the JMX route.
        if (getRunwayProcess().getJmxPort()<0) {
            startJavaBin(outputLogFile,"jstack","-l",""+getRunwayProcess().getProcessId());
        } else {
            onJmx(this::fetchThreadDumpByJmx);
        }
        setStatusToFinished();
    }

    private void fetchThreadDumpByJmx(MBeanServerConnection mBeanServerConnection) throws Exception {
        // A proxy for the remote process's thread bean, so the dump describes the app and not this
        // client.
        ThreadMXBean threadMXBean = ManagementFactory.newPlatformMXBeanProxy(mBeanServerConnection,ManagementFactory.THREAD_MXBEAN_NAME,ThreadMXBean.class);
        // Both flags request locked monitors and synchronizers; getLockedMonitors below is empty
        // without the first one.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true,true);
        // One ThreadInfo text per thread, each followed by a newline, in the order the bean
        // returns them. The text stops after eight frames with a "\t..." line, so the frames past
        // them are written in its place, in the same form.
        try (FileWriter wf = new FileWriter(outputLogFile.toFile())) {
            for (var threadInfo : threadInfos) {
                String text = threadInfo.toString();
                int cut = text.indexOf("\t...\n");
                if (cut >= 0) {
                    StringBuilder frames = new StringBuilder();
                    StackTraceElement[] stackTrace = threadInfo.getStackTrace();
                    // Frames 0 to 7 are already in the text; e.g. a 12-frame stack adds frames 8
                    // to 11 here.
                    for (int i = 8; i < stackTrace.length; i++) {
                        frames.append("\tat ").append(stackTrace[i]).append('\n');
                        for (MonitorInfo monitorInfo : threadInfo.getLockedMonitors()) {
                            // A monitor is listed under the frame at whose depth it was locked,
                            // matching the layout of the first eight frames.
                            if (monitorInfo.getLockedStackDepth() == i) {
                                frames.append("\t-  locked ").append(monitorInfo).append('\n');
                            }
                        }
                    }
                    // Text after the marker, such as the locked synchronizers section, is kept.
                    text = text.substring(0, cut) + frames + text.substring(cut + "\t...\n".length());
                }
                wf.write(text);
                wf.write("\n");
            }
        }
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }
}
