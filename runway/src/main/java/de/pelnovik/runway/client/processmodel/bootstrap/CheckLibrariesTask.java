/*
 * Finds which libraries of the current app for the current operating system are already on disk
 * and schedules download steps for the missing ones. doTask checks the plain libraries first and
 * then the signed ones. Each file already present raises libsChecked, and each missing file gets a
 * download step. If nothing is missing the task finishes at once; otherwise it runs the collected
 * steps sorted by their text. Each call to incrementLibraryChecked raises the counter and works
 * out again which step is current, then passes that step and all failed steps to the callback set
 * with setOnDownloadSwitched.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.ValidateBinaryHelper;
import de.pelnovik.runway.client.manager.JavaLibraryManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingEntity;
import de.pelnovik.runway.model.RunwayAppLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class CheckLibrariesTask extends BootstrapTask<AbstractDownloadLibraryStep> {

    /**
     * Sum of plain and signed libraries for the current operating system, fixed at construction
     * and also shown in the task description; e.g. 4 plain and 2 signed give 6, the target that
     * libsChecked counts toward.
     */
    private final int                                  libsToCheck;
    /**
     * Observable counter starting at 0. It is raised for each library found on disk in doTask and
     * by each incrementLibraryChecked call.
     */
    private final IntegerProperty                      libsChecked          = new SimpleIntegerProperty(0);
    /**
     * Receives the list of failed steps and the current step; while it stays null,
     * checkCurrentDownloadSteps notifies no one.
     */
    private       BiConsumer<List<AbstractDownloadLibraryStep>, AbstractDownloadLibraryStep> onDownloadSwitched = null;

    @SuppressWarnings("MagicNumber")
    protected CheckLibrariesTask(BootstrapJob bootstrapJob) {
        super(bootstrapJob, Translator.translate("runway.taskdesc.CheckingXLibraries",
                                                 bootstrapJob.getRunwayApp()
                                                             .getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
                                                             .size() +
                                                 bootstrapJob.getRunwayApp()
                                                             .getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())
                                                             .size()
        ));
        this.libsToCheck = bootstrapJob.getRunwayApp().getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem()).size() +
                           bootstrapJob.getRunwayApp().getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem()).size();
    }

    @Override
    protected void doTask() {
        // Runs before any file is examined, so the existence tests below see the folders as this
        // call leaves them.
        JavaLibraryManager.INSTANCE.cleanLibraryFolders();

        List<AbstractDownloadLibraryStep> downloadLibrarySteps = new ArrayList<>();

        for (RunwayAppLibrary library : runwayApp().getLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())) {
            File curLibraryFile = RunwaySettingsManager.INSTANCE.composeLibraryFile(runwayApp(), library);
            // The helper's boolean result is not used here; whether a download is scheduled
            // depends only on whether the file exists after this call.
            ValidateBinaryHelper.libraryCrcIsWrongOrNotThere(library, curLibraryFile.toPath(), true, true, false);
            if (!curLibraryFile.exists()) {
                downloadLibrarySteps.add(new DownloadLibraryStep(this, library));
            } else {
                libsChecked.setValue(libsChecked.get() + 1);
            }
        }
        for (RunwayAppLibrary library : runwayApp().getSignedLibraries(RunwaySettingsManager.INSTANCE.getOperatingSystem())) {
            File curSignedLibraryFile = RunwaySettingsManager.INSTANCE.composeLibraryFile(runwayApp(), library);
            // A signed library must resolve to a name ending in ".signed"; otherwise the task
            // fails and break skips the remaining signed libraries, while steps already collected
            // are still handled below.
            if (!curSignedLibraryFile.getName().endsWith(".signed")) {
                setStatusToError(Translator.translate("runway.msg.Invalid_Signed_Library", curSignedLibraryFile.getAbsolutePath()), null);
                break;
            }
            // Presence and checksum of a signed library are checked on its unsigned counterpart
            // file, which is also handed to the download step.
            File curLibraryFile = RunwaySettingsManager.INSTANCE.composeUnsignedLibraryFile(runwayApp(), library);

            ValidateBinaryHelper.libraryCrcIsWrongOrNotThere(library, curLibraryFile.toPath(), true, false, false);
            if (!curLibraryFile.exists()) {
                downloadLibrarySteps.add(new DownloadSignedLibraryStep(this, library, curLibraryFile));
            } else {
                libsChecked.setValue(libsChecked.get() + 1);
            }
        }

        if (downloadLibrarySteps.isEmpty()) {
            setStatusToFinished();
        } else {
            // Sorting by text runs the steps in order of their displayed names.
            downloadLibrarySteps.sort(Comparator.comparing(ProcessingEntity::getText));

            executeSteps(false, downloadLibrarySteps.toArray(new AbstractDownloadLibraryStep[0]));
        }
    }

    public void incrementLibraryChecked() {
        libsChecked.setValue(libsChecked.get() + 1);
        checkCurrentDownloadSteps();
    }

    /**
     * Picks the current step by priority: the first RUNNING step with progress above zero, else
     * the first RUNNING step, else the first INIT, else the first CONSTRUCTION, else null. E.g.
     * steps [INIT, RUNNING at 0, RUNNING at 40] give the third.
     */
    public void checkCurrentDownloadSteps() {
        List<AbstractDownloadLibraryStep> errorDownloads;
        // looking for the current download activity
        AbstractDownloadLibraryStep currentDownload;
        // Both lookups run under the lock on steps, so the error list and the current step come
        // from one view; the callback is invoked after the lock is released.
        synchronized (steps) {
            errorDownloads = steps.stream().filter(ProcessingEntity::isSetToError).collect(Collectors.toList());
            currentDownload = steps.stream()
                                   .filter(x -> ProcessingEntity.ApplicationStatusEnum.RUNNING.equals(x.getStatus()) && x.getCurValue() > 0)
                                   .findFirst()
                                   .orElse(null);
            if (currentDownload == null) {
                currentDownload = steps.stream()
                                       .filter(x -> ProcessingEntity.ApplicationStatusEnum.RUNNING.equals(x.getStatus()))
                                       .findFirst()
                                       .orElse(null);
            }
            if (currentDownload == null) {
                currentDownload = steps.stream()
                                       .filter(x -> ProcessingEntity.ApplicationStatusEnum.INIT.equals(x.getStatus()))
                                       .findFirst()
                                       .orElse(null);
            }
            if (currentDownload == null) {
                currentDownload = steps.stream()
                                       .filter(x -> ProcessingEntity.ApplicationStatusEnum.CONSTRUCTION.equals(x.getStatus()))
                                       .findFirst()
                                       .orElse(null);
            }
        }
        if (onDownloadSwitched != null) {
            onDownloadSwitched.accept(errorDownloads, currentDownload);
        }
    }

    public void setOnDownloadSwitched(BiConsumer<List<AbstractDownloadLibraryStep>, AbstractDownloadLibraryStep> onDownloadSwitched) {
        this.onDownloadSwitched = onDownloadSwitched;
    }

    public int getLibsToCheck() {
        return libsToCheck;
    }

    public int getLibsChecked() {
        return libsChecked.get();
    }

    public IntegerProperty libsCheckedProperty() {
        return libsChecked;
    }
}
