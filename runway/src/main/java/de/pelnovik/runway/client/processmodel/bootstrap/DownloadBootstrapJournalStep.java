/*
 * Fetches the app's journal.rnwy descriptor over HTTP, checks the signatures of its runtime and
 * library lists, merges it into the current app and saves it locally. If the download fails for
 * good, it falls back to the copy saved earlier. doStep hands bytesReceived and an error callback
 * to HttpConnectionManager. bytesReceived returns false on any failure, but it sets an error or
 * calls onError only when retryAllowed is false. Every error set on this step is also set on the
 * parent job.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.remoting.StacktraceGivenRuntimeException;
import de.pelnovik.runway.helper.CertificateHelper;
import de.pelnovik.runway.helper.FileLockRelease;
import de.pelnovik.runway.helper.LockingHelper;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppSerializationHelper;
import de.pelnovik.runway.model.RunwayVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class DownloadBootstrapJournalStep extends BootstrapStep {

    private static final Logger LOGGER = LogManager.getLogger(DownloadBootstrapJournalStep.class);

    private final URI remoteRnwyFile;

    @SuppressWarnings("MagicNumber")
    public DownloadBootstrapJournalStep(DownloadBootstrapJournalTask parentTask, URI remoteRnwyFile) {
        // Progress is reported in percent with 100 as the maximum.
        super(parentTask, Translator.translate("runway.msg.DownloadingFile", remoteRnwyFile.toASCIIString()), "%", 100);
        this.remoteRnwyFile = remoteRnwyFile;
    }

    /**
     * Should attempt to find the correct file to load and load it.
     * This may fail due to a proxy / firewall / etc or just because the web server is down.
     * If it fails, try to load from local file (if exists)
     */
    @SuppressWarnings("OverlyBroadCatchBlock")
    @Override
    public void doStep() {
        // The error callback passes its exception's message and the exception itself to onError,
        // the same offline fallback used for a failed response on the last attempt.
        HttpConnectionManager.INSTANCE.sendAsyncStream(
                runwayApp(),
                "journal.rnwy",
                HttpRequest.Builder::GET,
                this::bytesReceived,
                x -> onError(x.getMessage(), x));
    }

    /**
     * Offline fallback: logs the cause, then loads the locally saved journal. Without that file,
     * the step and the job fail and the user sees the exception. The local copy must pass the same
     * two signature checks as a downloaded one before it is merged and the job text is set to the
     * app's display name.
     */
    private void onError(String cause, Exception e) {
        // When e is null, as for a bad HTTP status, nothing is logged here.
        if (e instanceof StacktraceGivenRuntimeException && e.getCause() != null) {
            LOGGER.atInfo().log("An error occurred while trying to download {}. This may be OK (e.g. OfflineMode).\n{}",
                                new Supplier[]{remoteRnwyFile::toASCIIString, () -> e.getCause().getMessage()});
        } else if (e != null) {
            LOGGER.atInfo().log("An error occurred while trying to download {}. This may be OK (e.g. OfflineMode).\n{}",
                                new Supplier[]{remoteRnwyFile::toASCIIString, () -> cause}
            );
        }
        File offlineJournal = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp());
        if (!offlineJournal.exists()) {
            setStatusToError(Translator.translate("runway.msg.Could_not_start_x_offline_or_online", runwayApp().getBaseUrl()), e);
            RunwayUi.showException(Translator.translate("runway.msg.Could_not_start_x_offline_or_online", runwayApp().getBaseUrl()), e);
        } else {
            File file = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp());
            try (FileInputStream fis = new FileInputStream(file)) {
                RunwayApp readRunwayApp = RunwayAppSerializationHelper.unmarshalRunwayApp(fis);
                // The runtimes signature is checked first, so a file failing both checks reports
                // only the runtimes error.
                if (StringHelper.isEmpty(readRunwayApp.getRuntimesSignature())
                    || !CertificateHelper.signatureIsValid(readRunwayApp.getRuntimes(), readRunwayApp.getRuntimesSignature())) {
                    setStatusToError(Translator.translate("runway.msg.Signature_of_java_runtimes_is_invalid"), null);
                } else if (StringHelper.isEmpty(readRunwayApp.getLibrariesSignature())
                           || !CertificateHelper.signatureIsValid(readRunwayApp.getLibraries(), readRunwayApp.getLibrariesSignature())) {
                    setStatusToError(Translator.translate("runway.msg.Signature_of_libraries_is_invalid"), null);
                } else {
                    RunwayAppSerializationHelper.merge(runwayApp(), readRunwayApp);
                    getParentTask().getParentJob().textProperty().set(runwayApp().getDisplayName());
                }
            } catch (Exception e1) {
                // Any read, parse or signature-check exception is logged with the file. It fails
                // the step with the file path plus the original cause and the exception message,
                // or "-" when there was no exception, and then informs the user.
                RunningRunwayAppManager.INSTANCE.logFileReadingError(file, e1);
                setStatusToError(Translator.translate("runway.msg.Error_occurred_while_reading_file_x", file.getAbsolutePath()) + " (" + cause + "/" +
                                 (e == null ? "-" : e.getMessage()) + ")", e);
                RunwayUi.informUser(Translator.translate("runway.msg.Could_not_start_x_offline_or_online", runwayApp().getBaseUrl()));
            }
            // Reached after the local copy has been handled, whichever branch ran above.
            setStatusToFinished();
        }
    }

    /**
     * Makes every failure of this step also fail the parent job.
     */
    @Override
    public void setStatusToError(String errorMessage, Exception exception) {
        super.setStatusToError(errorMessage, exception);
        getParentTask().getParentJob().setStatusToError(errorMessage, exception);
    }

    /**
     * Returns true only when a 200 response yields a journal with valid signatures that is merged
     * and saved, and the running version meets the minimum. While retryAllowed is true, a failure
     * just returns false. On the last attempt, a bad signature fails the step directly, while a
     * bad status or an exception goes through onError's offline fallback.
     */
    private boolean bytesReceived(HttpResponse<InputStream> response, boolean retryAllowed) {
        boolean returnValue = true;
        byte[] bytes = null;
        try {
            if (response.statusCode() == 200) {
                // The body is buffered in full so the raw bytes can go to logBytesReadingError if
                // parsing fails; bytes stays null when the failure comes before this read.
                bytes = response.body().readAllBytes();
                try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
                    RunwayApp readRunwayApp = RunwayAppSerializationHelper.unmarshalRunwayApp(inputStream);
                    if (StringHelper.isEmpty(readRunwayApp.getRuntimesSignature())
                        || !CertificateHelper.signatureIsValid(readRunwayApp.getRuntimes(), readRunwayApp.getRuntimesSignature())) {
                        returnValue = false;
                        if (!retryAllowed) {
                            setStatusToError(Translator.translate("runway.msg.Signature_of_java_runtimes_is_invalid"), null);
                        }
                        return returnValue;
                    } else if (StringHelper.isEmpty(readRunwayApp.getLibrariesSignature()) ||
                               !CertificateHelper.signatureIsValid(readRunwayApp.getLibraries(), readRunwayApp.getLibrariesSignature())) {
                        returnValue = false;
                        if (!retryAllowed) {
                            setStatusToError(Translator.translate("runway.msg.Signature_of_libraries_is_invalid"), null);
                        }
                        return returnValue;
                    }
                    // Merging comes before saving, so the local file holds the merged app rather
                    // than the raw download.
                    RunwayAppSerializationHelper.merge(runwayApp(), readRunwayApp);
                    File file = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(runwayApp());
                    // The write lock on the local file is held only while marshalling and is
                    // released by try-with-resources.
                    try (FileLockRelease fileLockRelease = LockingHelper.awaitLock(file.toPath(), StandardOpenOption.WRITE)) {
                        RunwayAppSerializationHelper.marshalRunwayApp(runwayApp(), fileLockRelease.getChannel());
                    }
                }
                getParentTask().getParentJob().updateText();
                RunningRunwayAppManager.INSTANCE.resolveAvailableApplications();
                // A missing minimum version skips the check. A running version below the minimum
                // fails the step whatever retryAllowed is, after the journal has already been
                // merged and saved.
                if (runwayApp().getMinRunwayVersion() != null && Runway.getRunningVersion().compareTo(new RunwayVersion(runwayApp().getMinRunwayVersion())) < 0) {
                    returnValue = false;
                    setStatusToError(Translator.translate("runway.msg.Newer_version_required", runwayApp().getMinRunwayVersion()), null);
                    return returnValue;
                }
                setStatusToFinished();
            } else {
                returnValue = false;
                if (!retryAllowed) {
                    // On the last attempt a non-200 status such as 404 reaches onError with cause
                    // "HTTP-Code 404" and a null exception.
                    onError("HTTP-Code " + response.statusCode(), null);
                }
            }
        } catch (Exception e) {
            RunningRunwayAppManager.INSTANCE.logBytesReadingError(bytes, e);
            returnValue = false;
            if (!retryAllowed) {
                onError(e.getMessage(), e);
            }
        }
        return returnValue;
    }
}
