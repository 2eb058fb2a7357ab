/*
 * Makes sure the app has a Java runtime. It rescans the runtimes available on disk and, if one
 * fits the app, records it as the parent job's chosen runtime and finishes. Otherwise it takes the
 * first runtime the app offers for the current operating system and runs a download step for it.
 * When the download completes, that step runs a verify step with the zip information. If no
 * runtime matches, the task ends in error.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckJavaRuntimeVersionTask extends BootstrapTask<BootstrapStep> {
    private static final Logger LOGGER = LogManager.getLogger(CheckJavaRuntimeVersionTask.class);

    CheckJavaRuntimeVersionTask(BootstrapJob bootstrapJob) {
        super(bootstrapJob, Translator.translate("runway.taskdesc.CheckingJavaRuntimeVersions"));
    }

    @Override
    protected void doTask() {
        // search java in the filesystem.
        JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
        // The rescan comes first so this lookup sees the runtimes currently on disk.
        RunwayAppJavaRuntime firstAvailableRuntime = JavaRuntimeManager.INSTANCE.getFirstAvailableRuntime(runwayApp());
        if (firstAvailableRuntime !=null) {
            LOGGER.atInfo().log("Using preexisting java runtime {}",firstAvailableRuntime::getVersionName);
            // have a java runtime set to use
            getParentJob().setChosenRuntime(firstAvailableRuntime);
            setStatusToFinished();
            return;
        } else {
            DownloadJavaRuntimeStep downloadRuntimeStep = null;
            for (RunwayAppJavaRuntime runwayAppJavaRuntime : runwayApp().getRuntimes()) {
                // Runtimes are kept only when their OS value equals the current operating system
                // exactly.
                if (!RunwaySettingsManager.INSTANCE.getOperatingSystem().equals(runwayAppJavaRuntime.getOs())) {
                    // filter out runtimes which do not match our operating system.
                    continue;
                }
                String tmpPath = runwayAppJavaRuntime.getPath();
                // A null or blank path falls back to the version name plus ".zip", e.g. version
                // "jre-17" gives "jre-17.zip".
                if (tmpPath==null || "".equals(tmpPath.trim())) {
                    tmpPath = runwayAppJavaRuntime.getVersionName()+".zip";
                }
                // found a matching runtime, download it, then verify it.
                downloadRuntimeStep = new DownloadJavaRuntimeStep(this,runwayAppJavaRuntime,tmpPath,
                        zipInfos -> executeSteps(new VerifyJavaRuntimeStep(this, runwayAppJavaRuntime,zipInfos)));
                // Only the first runtime matching the OS is used, even if later ones match too.
                break;
            }
            // downloadRuntimeStep stays null when no runtime matches the OS, including when the
            // app lists none.
            if (downloadRuntimeStep==null) {
                // no compatible java runtime found :-(
                setStatusToError(Translator.translate("runway.msg.No_compatible_java_runtime_provided"), null);
            } else {
                // found something to download
                executeSteps(downloadRuntimeStep);
            }
        }
    }
}
