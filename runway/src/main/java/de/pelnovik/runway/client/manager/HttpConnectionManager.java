/*
 * Singleton that runs HTTP work for each RunwayApp on that application's own HttpDownloadThread.
 * checkHttpClient creates and starts the thread lazily and stores it in httpClientIndex, where it
 * stays until tearDown or closeAllDownloadThreads stops it and drops the entry. sendAsyncStream
 * queues streamed downloads on that thread. getIcon downloads an application's icon into the icon
 * path from RunwaySettingsManager only when that file is missing. The credentials function and the
 * security password handler are held statically, separate from the per-application threads.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.client.remoting.HttpDownload;
import de.pelnovik.runway.client.remoting.HttpDownloadThread;
import de.pelnovik.runway.client.remoting.UsernamePassword;
import de.pelnovik.runway.client.remoting.security.SecurityCallbackHandler;
import de.pelnovik.runway.client.remoting.security.SecurityCallbackHandlerHolder;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;

import java.io.File;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class HttpConnectionManager implements AbstractManager<HttpConnectionManager> {

    public static final HttpConnectionManager INSTANCE = new HttpConnectionManager();

    /**
     * Static, so one function is shared by every caller; it is null until setCredentialsSupplier
     * is called.
     */
    private static Function<UsernamePassword, UsernamePassword> credentialsSupplier;

    /**
     * One download thread per application, shared by all downloads of that application.
     */
    private final Map<RunwayApp, HttpDownloadThread> httpClientIndex = new HashMap<>();

    private HttpConnectionManager() {
        // private ctor
    }

    @Override
    public Class<HttpConnectionManager> managerClass() {
        return HttpConnectionManager.class;
    }

    /**
     * Returns a function that can be used to change the credentials on the fly.
     *
     * @return function to provide username/password
     */
    public static Function<UsernamePassword, UsernamePassword> getCredentialsSupplier() {
        return HttpConnectionManager.credentialsSupplier;
    }

    public static void setCredentialsSupplier(Function<UsernamePassword, UsernamePassword> credentialsSupplier) {
        HttpConnectionManager.credentialsSupplier = credentialsSupplier;
    }

    public static void setSecurityPasswordSupplier(Supplier<char[]> securityPasswordSupplier) {
        // The supplier is not stored here but wrapped in a SecurityCallbackHandler and registered
        // through SecurityCallbackHandlerHolder.
        SecurityCallbackHandlerHolder.setInstance(new SecurityCallbackHandler(securityPasswordSupplier));
    }

    /**
     * Number of applications that currently own a download thread, i.e. threads started and not
     * yet torn down.
     */
    int openChannels() {
        return this.httpClientIndex.size();
    }

    public synchronized void tearDown(RunwayApp runwayApp) {
        HttpDownloadThread httpDownloadThread = this.httpClientIndex.get(runwayApp);
        if (httpDownloadThread != null) {
            // The thread is stopped before its entry is removed, so a later checkHttpClient for
            // the same application starts a fresh thread instead of reusing a stopped one.
            httpDownloadThread.stopDownloadThread("The download process for application '" + runwayApp.getBaseUrl() + "' was finished.");
            this.httpClientIndex.remove(runwayApp);
        }
    }

    public synchronized void closeAllDownloadThreads() {
        for (Map.Entry<RunwayApp, HttpDownloadThread> item : this.httpClientIndex.entrySet()) {
            HttpDownloadThread httpDownloadThread = item.getValue();
            if (httpDownloadThread == null) {
                continue;
            }
            // Each stop is guarded on its own, so one thread failing to stop does not leave the
            // rest running; the map is cleared after the loop.
            try {
                httpDownloadThread.stopDownloadThread("All downloads must be stopped.");
            } catch (Exception e) {
                logger().error("Could not stop download thread", e);
            }
        }
        this.httpClientIndex.clear();
    }

    /**
     * Synchronized so that two callers for the same application cannot both create and start a
     * thread; computeIfAbsent only starts one when no entry exists, which relies on RunwayApp
     * equality for the lookup.
     */
    synchronized HttpDownloadThread checkHttpClient(RunwayApp runwayApp) {
        return this.httpClientIndex.computeIfAbsent(runwayApp, x -> {
            HttpDownloadThread httpDownloadThread = new HttpDownloadThread(x);
            httpDownloadThread.start();
            return httpDownloadThread;
        });
    }

    public void sendAsyncStream(RunwayApp runwayApp, String url, Consumer<HttpRequest.Builder> requestEnricher, HttpDownload.HttpResponseFunction responseFunction, Consumer<Exception> onError) {
        this.checkHttpClient(runwayApp).addDownload(new HttpDownload((runwayApp), url, requestEnricher, responseFunction, onError));
    }

    public File getIcon(RunwayApp runwayApp) {
        if (runwayApp == null || StringHelper.isEmpty(runwayApp.getIconUrl())) {
            return null;
        }
        // The suffix keeps its dot: an icon URL ending in "logo.png" gives ".png", and a URL with
        // no dot gives an empty suffix.
        int suffixIndex = runwayApp.getIconUrl().lastIndexOf('.');
        String iconSuffix = suffixIndex < 0 ? "" : runwayApp.getIconUrl().substring(suffixIndex);
        File iconFile = RunwaySettingsManager.INSTANCE.composeIconPath(runwayApp, iconSuffix);
        // The download is only requested when no cached file exists; either way the returned File
        // is the cache path from composeIconPath.
        if (!iconFile.exists()) {
            this.checkHttpClient(runwayApp).directDownload(runwayApp.getIconUrl(), iconFile);
        }
        return iconFile;
    }


}
