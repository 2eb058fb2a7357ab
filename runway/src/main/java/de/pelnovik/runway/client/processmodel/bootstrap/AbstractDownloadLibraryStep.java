/*
 * Downloads one app library over HTTP and stores it at the library file location from the
 * settings, then hands it to subclasses in libraryDownloaded. doStep sends an asynchronous GET
 * whose response goes to bytesReceived. bytesReceived picks plain saving or Pack200 unpacking by
 * the path suffix and reports whether it worked. The retryAllowed flag decides whether a failure
 * becomes an error status. The parent CheckLibrariesTask's checked count is raised once per
 * library, when the download succeeds or fails for the last time.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.CountingInputStream;
import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.model.RunwayAppLibrary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDownloadLibraryStep extends BootstrapStep {
    private static final Logger LOGGER = LogManager.getLogger(AbstractDownloadLibraryStep.class);
    /**
     * Static so it guards the JVM-wide default time zone across all download steps.
     */
    private static final ReentrantLock TIME_ZONE_LOCK = new ReentrantLock();
    protected final RunwayAppLibrary library;

    protected AbstractDownloadLibraryStep(CheckLibrariesTask parentTask, RunwayAppLibrary library) {
        // The progress maximum is the library's size in bytes, which the counting streams below
        // advance toward.
        super(parentTask, Translator.translate("runway.msg.DownloadingFile",library.getPath()),Translator.translate("runway.unit.bytes"), library.getSize());
        this.library = library;
        // Detaches the base listener changeListenerValueReached from curValue; the step is marked
        // finished by bytesReceived calling setStatusToFinished instead.
        curValue.removeListener(changeListenerValueReached);
    }

    @Override
    public void doStep() {
        LOGGER.debug(() -> "Download for " +library.getPath()+" wanted");
        // The error callback handles a request that fails without a response; it also counts the
        // library as checked so the parent task does not wait on it.
        HttpConnectionManager.INSTANCE.sendAsyncStream(runwayApp(),library.getPath(),HttpRequest.Builder::GET,this::bytesReceived,x -> {
            setStatusToError(Translator.translate("runway.msg.Could_not_download_x",library.getPath()), x);
            ((CheckLibrariesTask)getParentTask()).incrementLibraryChecked();
        });
    }

    private boolean bytesReceived(HttpResponse<InputStream> response, boolean retryAllowed) {
        boolean downloadSuccessful = true;
        if (response.statusCode() == 200) {
            File finallyDownloadedFile = RunwaySettingsManager.INSTANCE.composeLibraryFile(runwayApp(), library);
            // Example: "a.jar.pack200.gz" is gunzipped and unpacked, "a.jar.pack200" is unpacked
            // directly, and "a.jar" is saved as received.
            if (library.getPath().endsWith(".pack200") || library.getPath().endsWith(".pack200.gz")) {
                boolean gzipped = library.getPath().endsWith(".pack200.gz");
                downloadSuccessful = unpack200AndSaveToFile(response, gzipped, finallyDownloadedFile, retryAllowed);
            } else {
                downloadSuccessful = saveToFile(response, finallyDownloadedFile, retryAllowed);
            }
            if (downloadSuccessful) {
                // The subclass hook runs before the status turns finished.
                libraryDownloaded(finallyDownloadedFile);
                setStatusToFinished();
            }
        } else {
            downloadSuccessful = false;
            // While a retry is still allowed, a non-200 status such as 503 just returns false
            // without setting an error.
            if (!retryAllowed) {
                setStatusToError(Translator.translate("runway.msg.Could_not_download_x_status_y",library.getPath(),response.statusCode()), null);
            }
        }
        // A retryable failure is not counted: e.g. a 503 with retry allowed followed by a 200
        // raises the count once.
        if ((downloadSuccessful || !retryAllowed)) {
            // if the download was successful OR if it failed and no retry will be made
            ((CheckLibrariesTask)getParentTask()).incrementLibraryChecked();
        }
        return downloadSuccessful;
    }



    private boolean unpack200AndSaveToFile(HttpResponse<InputStream> response, boolean gzipped, File finallyDownloadedFile, boolean retryAllowed) {
        boolean returnValue=true;
        // Computed up front so both error logs can show the headers; a missing response or headers
        // map gives "<NULL>".
        String headersAsString = response!=null&&response.headers()!=null&&response.headers().map()!=null?response.headers().map().toString():"<NULL>";
        // One unpack at a time: another one would save CET as the zone to restore.
        TIME_ZONE_LOCK.lock();
        // The lock is taken before the default is read, so the zone saved here is the one in place
        // outside any unpack.
        TimeZone defaultTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("CET")); // unpack with CET as default time zone, restored afterwards
        byte[] data=null;
        try {
            try ( InputStream isBody = response.body();
                  // counts the bytes read, so the position can be logged on failure
                  CountingInputStream countingInputStream = new CountingInputStream(isBody,curValueProperty(),library.getSize().intValue())
            ) {
                // The whole body is read into memory before unpacking; progress here runs against
                // the library size.
                data = countingInputStream.readAllBytes();
            }
            Pack200.Unpacker unpack = Pack200.newUnpacker();

            try (FileOutputStream fos = FileHelper.lockAndOpenToWrite(finallyDownloadedFile);
                 JarOutputStream jos = new JarOutputStream(fos);
            ) {
                //unpack
                if (gzipped) {
                    // A second counting stream over the packed bytes restarts progress, so
                    // curValue gives the position in the packed data when unpacking fails.
                    try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                         CountingInputStream countingInputStream = new CountingInputStream(bis,curValueProperty(),data.length);
                         InputStream gzipInputStream = new GZIPInputStream(countingInputStream);
                    ) {
                        unpack.unpack(gzipInputStream, jos);
                    }
                } else {
                    try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                         CountingInputStream countingInputStream = new CountingInputStream(bis,curValueProperty(),data.length);
                    ) {
                        unpack.unpack(countingInputStream, jos);
                    }
                }

            }
        } catch (Exception e) {
            returnValue = false;
            // exception occurred.
            if (data==null) {
                LOGGER.error(() -> "Could not download " + library.getPath() +" with expected length "+library.getSize()+". Downloaded so far ~" + curValueProperty().get()+" bytes.\n" +
                        "Headers were:" + headersAsString + "\n" +
                        "Exception was: " + simpleExceptionToString(e));
            } else {
                LOGGER.error(() -> "Could not unpack " + library.getPath() + ". Error occurred around position " + curValueProperty().get() + ".\n" +
                        "Headers were:" + headersAsString + "\n" +
                        "Exception was: " + simpleExceptionToString(e));
            }
            if (!retryAllowed) {
                setStatusToError(Translator.translate("runway.msg.Could_not_download_x", library.getPath()), e);
                return returnValue;
            }
        } finally {
            // Runs on every exit, including the early return, so the zone is always restored and
            // the lock released.
            TimeZone.setDefault(defaultTimeZone);
            TIME_ZONE_LOCK.unlock();
        }
        return returnValue;
    }

    private String simpleExceptionToString(Exception e) {
        if (e==null) {
            return "NULL Exception";
        }
        // Message plus the top stack frame in parentheses; a null message concatenates as the text
        // "null".
        String returnValue = e.getMessage();
        if (e.getStackTrace()!=null && e.getStackTrace().length>0) {
            returnValue+=" (" + e.getStackTrace()[0].toString()+")";
        }
        return returnValue;
    }

    private boolean saveToFile(HttpResponse<InputStream> response, File finallyDownloadedFile, boolean retryAllowed) {
        boolean returnValue=true;
        try (InputStream isBody = response.body();
             CountingInputStream countingInputStream = new CountingInputStream(isBody,curValueProperty(),library.getSize().intValue());
             FileOutputStream fos = FileHelper.lockAndOpenToWrite(finallyDownloadedFile)
        ) {
            byte[] b = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports end of stream with -1.
            while ((len = countingInputStream.read(b, 0, 1024)) > 0) {
                fos.write(b, 0, len);
            }
        } catch (Exception e) {
            returnValue = false;
            // As on the status path, an error status is set only on the last attempt.
            if (!retryAllowed) {
                setStatusToError(Translator.translate("runway.msg.Could_not_download_x",library.getPath()), e);
            }
        }
        return returnValue;
    }

    /**
     * Called with the written file after a successful save or unpack, before the step is marked
     * finished.
     */
    protected abstract void libraryDownloaded(File finallyDownloadedFile);

}
