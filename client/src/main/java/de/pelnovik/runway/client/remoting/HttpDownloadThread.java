package de.pelnovik.runway.client.remoting;

import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.remoting.security.CustomSSLContext;
import de.pelnovik.runway.client.remoting.security.CustomSSLSystemProperties;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.Builder;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpDownloadThread extends Thread {

    private static final Logger LOGGER = LogManager.getLogger(HttpDownloadThread.class);
    private final RunwayApp runwayApp;
    /**
     * Shared between callers of addDownload and the run loop; Vector synchronizes single calls,
     * and only run removes entries.
     */
    private final Vector<HttpDownload> queueOfDownloads = new Vector<>();
    private volatile boolean doRun = true;
    /**
     * Set to null by stopDownloadThread; readers copy it to a local first, so one request sees
     * either a usable client or none.
     */
    private volatile HttpClient httpClient;
    /**
     * The response currently being streamed, kept so that stopDownloadThread can close its body
     * and abort the transfer.
     */
    private volatile HttpResponse<InputStream> curStreamHttpResponse;

    public HttpDownloadThread(RunwayApp runwayApp) {
        super("PELNOVIK Runway - Downloading from " + runwayApp.getBaseUrl());
        this.runwayApp = runwayApp;
        this.buildHttpClient();
    }

    /**
     * Base configuration: a 10 second connect timeout, HTTP/2 or HTTP/1.1 as set in the settings,
     * the proxy from buildProxySelector, and redirects followed except from HTTPS to HTTP. SSL
     * system properties are applied before the central SSL context is fetched. Callers may
     * override parts of it, as buildHttpClient does for the proxy.
     */
    public static HttpClient.Builder createHttpClientBuilder() {
        final HttpClient.Builder httpClientBuilder = HttpClient.newBuilder()
                                                               .connectTimeout(Duration.ofSeconds(10))
                                                               .version(RunwaySettingsManager.INSTANCE.isUseHttp2() ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1)
                                                               .proxy(buildProxySelector())
                                                               .followRedirects(Redirect.NORMAL);

        // The default settings are usually enough.
        // However, if a system property was defined, we want to apply it
        CustomSSLSystemProperties.apply();

        // This context is stored centrally
        httpClientBuilder.sslContext(CustomSSLContext.getInstance());
        return httpClientBuilder;
    }

    private static ProxySelector buildProxySelector() {
        ProxySelector proxySelector = ProxySelector.getDefault();
        // NONE gives a selector without a proxy address, which means direct connections, and
        // CUSTOM sends every URI through the configured host and port. Any other value keeps the
        // system default selector.
        if (RunwaySettingsManager.INSTANCE.getProxyType().equals("NONE")) {
            proxySelector = ProxySelector.of(null);
        } else if (RunwaySettingsManager.INSTANCE.getProxyType().equals("CUSTOM")) {
            proxySelector = ProxySelector.of(new InetSocketAddress(RunwaySettingsManager.INSTANCE.getProxyHost(),
                    RunwaySettingsManager.INSTANCE.getProxyPort()));
        }
        return proxySelector;
    }

    private void buildHttpClient() {
        final HttpClient.Builder httpClientBuilder = createHttpClientBuilder();
        // A proxy host set on the app replaces the globally chosen proxy, but only for this
        // thread's client.
        if (!StringHelper.isEmpty(runwayApp.getProxyHost())) {
            httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(runwayApp.getProxyHost(), runwayApp.getProxyPort())));
        }
        httpClientBuilder.authenticator(new RunwayHttpAuthenticator(runwayApp));
        this.httpClient = httpClientBuilder.build();
    }

    public void stopDownloadThread(String cause) {
        // Clearing the flag ends run after its current item or one-second sleep; the thread is not
        // interrupted.
        this.doRun = false;
        // Log info about the SSL usage
        if (this.httpClient != null) {
            LOGGER.info(() -> {
                String protocols = String.join(", ", CustomSSLContext.getAllProtocolsOfAllSessions(httpClient.sslContext()));
                return "SSL Protocols used: " + (protocols.isEmpty() ? "None" : protocols);
            });
        }
        // Without a client, directDownload and the next downloadByHttp fail before anything is
        // sent.
        this.httpClient = null;

        try {
            LOGGER.info(() -> "Interrupting Download. Cause is : " + cause);
            if (this.curStreamHttpResponse != null) {
                // Closing the body makes a blocked read in the response handler fail, which ends a
                // long transfer early; an IOException from closing is only logged.
                this.curStreamHttpResponse.body().close();
            }
        } catch (IOException e) {
            LOGGER.info("Interrupted Download");
        }
    }

    /**
     * Downloads a given URL to a output file. The download is executed immediately.
     * If a download failed, a file is created with name ${output}_error.html
     *
     * @param url
     *            url to use
     * @param file
     *            file to create.
     */
    public void directDownload(String url, File file) {
        try {
            final HttpClient client = this.httpClient;
            if (client == null) {
                throw new IOException("The download thread was stopped");
            }
            // Create HttpRequest with default settings
            final HttpRequest httpRequest = HttpRequest.newBuilder()
                                                       .uri(URI.create(url))
                                                       .timeout(Duration.ofMinutes(1))
                                                       .GET()
                                                       .build();

            // ofFile writes the body to the target whatever the status, so a non-200 answer is
            // moved aside to the error file instead of staying as the download.
            final HttpResponse<Path> httpResponse = client.send(httpRequest, BodyHandlers.ofFile(file.toPath()));
            if (httpResponse.statusCode() != 200) {
                LOGGER.warn(() -> "Direct download " + url + " returned code " + httpResponse.statusCode());
                saveAsErrorFile(file);
            }
        } catch (IOException | InterruptedException e) {
            // We do not care, if it works or not
            LOGGER.warn(() -> "Could not directly download " + url + " to file " + file.getAbsolutePath(), e);
        }
    }

    private void saveAsErrorFile(File file) {
        // For a target named data.zip, the error copy is data.zip_error.html in the same
        // directory. An older error file is deleted first; if that fails, the rename is skipped
        // and the new body stays under the original name.
        File errorFile = new File(file.getParent(), file.getName() + "_error.html");
        if (errorFile.exists()) {
            try {
                Files.delete(errorFile.toPath());
            } catch (IOException e) {
                LOGGER.warn(() -> "Could not overwrite error file '" + errorFile.getAbsolutePath()
                                  + ", old one is still saved under '" + file.getAbsolutePath() + "'", e);
            }
        }
        if ((!errorFile.exists()) && (!file.renameTo(errorFile))) {
            LOGGER.warn(() -> "Could not rename error file '" + errorFile.getAbsolutePath()
                              + ", old one is still saved under '" + file.getAbsolutePath() + "'");
        }
    }

    @Override
    public void run() {
        while (doRun) {

            // We still have downloads to handle
            if (!queueOfDownloads.isEmpty()) {
                // Only this loop removes entries, so the head read here is still in the queue when
                // it is removed.
                HttpDownload httpDownload = queueOfDownloads.get(0);
                // Remove the first from the queue
                queueOfDownloads.remove(httpDownload);
                String urlForDebug = httpDownload.url;

                try {
                    URI uri = createUri(httpDownload);

                    if (uri.toASCIIString().startsWith("file://")) {
                        try (FileCopyHttpResponse httpResponse = new FileCopyHttpResponse(uri)) {
                            httpDownload.responseFunction.workOnHttpResponse(httpResponse, false);
                        }
                    } else {
                        // The first attempt allows a retry; the second call is made only when the
                        // first returns false, and it runs with retry disabled, so that attempt is
                        // the last.
                        if (!downloadByHttp(uri, httpDownload, true)) {
                            // retry
                            downloadByHttp(uri, httpDownload, false);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including the cancel from downloadByHttp and an interrupt
                    // during send, goes to the download's error consumer, wrapped with the stack
                    // trace held by the HttpDownload.
                    httpDownload.onError.accept(new StacktraceGivenRuntimeException("An error occurred, while trying to access " + urlForDebug,
                                                                                    httpDownload.stackTrace, e));
                }
            } else {
                // wait on a second
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // We just continue anyhow
                }
            }
        }
    }

    /**
     * @return true, if the response was handled and no retry is necessary.
     */
    private boolean downloadByHttp(URI uri, HttpDownload httpDownload, boolean retryAllowed) throws InterruptedException {
        final String urlForDebug = uri.toASCIIString();

        try {

            // Queued downloads get a thirty-minute timeout, against one minute in directDownload;
            // the download's requestEnricher receives the builder before build, so it can set the
            // method and headers.
            HttpRequest.Builder tmpBuilder = HttpRequest.newBuilder()
                                            .uri(uri)
                                            .timeout(Duration.ofMinutes(30));
            httpDownload.requestEnricher.accept(tmpBuilder);
            LOGGER.debug(() -> "Starting download of " + urlForDebug);

            final HttpRequest httpRequest = tmpBuilder.build();
            final BodyHandler<InputStream> curResponseBodyHandler = BodyHandlers.ofInputStream();

            // If the HttpClient is null, then we do not continue the processing
            final HttpClient client = this.httpClient;
            // The client is checked after the request is prepared, so a stop during preparation
            // still cancels. The RunwayRuntimeException is not an IOException, so it skips the
            // catch below and reaches the catch in run.
            if (client == null) {
                throw new RunwayRuntimeException("The download was canceled");
            }

            // Start the connection
            this.curStreamHttpResponse = client.send(httpRequest, curResponseBodyHandler);
            // With an InputStream handler, send returns once the headers arrive and the body is
            // read later by the response function, so this log marks the status, not the end of
            // the transfer.
            LOGGER.debug(() -> "Stopped download of " + urlForDebug + " (" + curStreamHttpResponse.statusCode() + ")");
            // Through retryAllowed, the handler learns whether a false result leads to another
            // attempt.
            boolean returnValue = httpDownload.responseFunction.workOnHttpResponse(this.curStreamHttpResponse, retryAllowed);
            // Free the memory used while handling the response
            System.gc();
            return returnValue;
        } catch (IOException e) {
            LOGGER.error(() -> "Could not start download for " + urlForDebug, e);
            // IOExceptions are reported only on the final attempt; on the first one, the false
            // result triggers the retry instead.
            if (!retryAllowed) {
                httpDownload.onError.accept(e);
            }
        }
        return false;
    }

    private URI createUri(HttpDownload httpDownload) {
        URI uri;
        if ((httpDownload.url.startsWith("file://")) || (httpDownload.url.startsWith("http://")) || (httpDownload.url.startsWith("https://"))) {
            uri = URI.create(httpDownload.url);
        } else {
            uri = URI.create(httpDownload.runwayApp.getBaseUrl() + "/" + httpDownload.url);
        }
        return uri;
    }

    public void addDownload(HttpDownload httpDownload) {
        // isAlive is false both before start and after the thread has ended, so enqueueing fails
        // in both cases.
        if (!isAlive()) {
            throw new RunwayRuntimeException("Download is not possible any more.");
        }

        this.queueOfDownloads.add(httpDownload);
    }

    private static final class RunwayHttpAuthenticator extends Authenticator {

        private UsernamePassword usernamePassword;
        private boolean offeredAuthentication;

        /**
         * When the app has no user name, both the user and the password come from the global
         * settings instead.
         */
        private RunwayHttpAuthenticator(RunwayApp runwayApp) {
            String userName = runwayApp.getAuthenticationUserName();
            String password = runwayApp.getAuthenticationPassword();
            if (StringHelper.isEmpty(userName)) {
                userName = RunwaySettingsManager.INSTANCE.getAuthenticationUser();
                password = RunwaySettingsManager.INSTANCE.getAuthenticationPassword();
            }
            this.usernamePassword = new UsernamePassword(userName, password);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Ask the user only once if he's authentication is okay or not.
            // Otherwise, we brute force the authentication on the server
            if (!usernamePassword.allValuesSet() || offeredAuthentication) {
                // The supplier receives the current values. Stored complete credentials are
                // therefore used without it only on the first challenge, and any later challenge,
                // meaning the previous answer was rejected, goes back to the supplier.
                usernamePassword = HttpConnectionManager.getCredentialsSupplier().apply(usernamePassword);
            }
            offeredAuthentication = true;

            return new PasswordAuthentication(usernamePassword.getUsername(), usernamePassword.getPassword().toCharArray());
        }
    }
}
