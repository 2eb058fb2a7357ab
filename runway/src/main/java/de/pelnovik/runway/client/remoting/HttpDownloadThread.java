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
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpDownloadThread extends Thread {
    private static final Logger LOGGER = LogManager.getLogger(HttpDownloadThread.class);
    private final Vector<HttpDownload> queueOfDownloads = new Vector<>();
    private final RunwayApp runwayApp;
    private volatile HttpClient httpClient;
    private volatile boolean doRun = true;
    private volatile HttpResponse<InputStream> curStreamHttpResponse;

    public HttpDownloadThread(final RunwayApp runwayApp) {
        super("Example Client - Downloading from " + runwayApp.getBaseUrl());
        this.runwayApp = runwayApp;
        buildHttpClient();
    }

    /**
     * This method is used to create a new instance of HttpClient.Builder,
     * with the default settings for the request-version, the ProxySelector and the SSLContext.
     *
     * @return A new HttpClient.Builder instance.
     */
    public static HttpClient.Builder createHttpClientBuilder() {
        // Settings are read on every call, so a changed proxy or HTTP version only applies to
        // clients built afterwards.
        final HttpClient.Builder httpClientBuilder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .version(RunwaySettingsManager.INSTANCE.isUseHttp2() ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1)
                .proxy(buildProxySelector())
                .followRedirects(HttpClient.Redirect.NORMAL);
        // The SSL system properties are applied before the shared context is fetched; keep that
        // order so the context is fetched after they are set.
        CustomSSLSystemProperties.apply();
        httpClientBuilder.sslContext(CustomSSLContext.getInstance());
        return httpClientBuilder;
    }

    /**
     * This method is used to build a proxy selector for the HttpClient.
     * Depending on the runwaySettingsManager configuration, it is either no proxy (NONE),
     * a custom proxy (CUSTOM), or otherwise the system default proxy selector.
     */
    private static ProxySelector buildProxySelector() {
        ProxySelector proxySelector = ProxySelector.getDefault();

        // NONE maps to a direct connection and CUSTOM to the configured host and port. Any other
        // value keeps the system default selector.
        if (RunwaySettingsManager.INSTANCE.getProxyType().equals("NONE")) {
            proxySelector = ProxySelector.of(null);
        } else if (RunwaySettingsManager.INSTANCE.getProxyType().equals("CUSTOM")) {
            proxySelector = ProxySelector.of(new InetSocketAddress(RunwaySettingsManager.INSTANCE.getProxyHost(), RunwaySettingsManager.INSTANCE.getProxyPort()));
        }

        return proxySelector;
    }

    private void buildHttpClient() {
        final HttpClient.Builder httpClientBuilder = createHttpClientBuilder();

        if (!StringHelper.isEmpty(runwayApp.getProxyHost())) {
            // A per-app proxy replaces the selector set in createHttpClientBuilder, because the
            // later builder call wins.
            httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(runwayApp.getProxyHost(), runwayApp.getProxyPort())));
        }
        httpClientBuilder.authenticator(new RunwayHttpAuthenticator(runwayApp));

        httpClient = httpClientBuilder.build();
    }

    public void stopDownloadThread(final String cause) {
        // The loop exits at its next check, and downloads still queued are dropped without any
        // callback.
        doRun = false;
        if (this.httpClient != null){
            LOGGER.info(() -> {
                String protocols = String.join(", ", CustomSSLContext.getAllProtocolsOfAllSessions(this.httpClient.sslContext()));
                return "SSL Protocols used: " + (protocols.isEmpty() ? "None" : protocols);
            });
        }
        // Nulling the client makes a download that has not yet been sent fail with "canceled" in
        // downloadByHttp.
        this.httpClient = null;
        try {
            LOGGER.info(() -> "Interrupting Download. Cause is : " + cause);
            if (curStreamHttpResponse != null) {
                // Closing the body stream makes a read in progress on the download thread fail,
                // which ends a running transfer.
                curStreamHttpResponse.body().close();
            }
        } catch (IOException e) {
            LOGGER.info("Interrupted Download");
        }
    }

    /**
     * Download the file from the given URL to the file specified by the parameter file.
     *
     * @param url  the URL to be downloaded.
     * @param file the file where the downloaded file should be placed.
     */
    public void directDownload(final String url, final File file) {
        try {
            final HttpClient client = httpClient;
            if (client == null) {
                throw new IOException("The download thread was stopped");
            }
            final HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofMinutes(1)).GET().build();
            // ofFile writes the body even for non-200 answers, which is why that file is renamed
            // below.
            final HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(file.toPath()));

            if (response.statusCode() != 200) {
                LOGGER.warn(() -> "Direct download " + url + " returned code " + response.statusCode());
                saveAsErrorFile(file);
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.warn(() -> "Could not directly download " + url + " to file " + file.getAbsolutePath(), e);
        }
    }

    private void saveAsErrorFile(File file) {
        // For example, report.pdf becomes report.pdf_error.html in the same directory.
        File errorFile = new File(file.getParent(), file.getName() + "_error.html");
        if (errorFile.exists()) {
            try {
                Files.delete(errorFile.toPath());
            } catch (IOException e) {
                LOGGER.warn(() -> "Could not overwrite error file '" + errorFile.getAbsolutePath() + ", old one is still saved under '" + file.getAbsolutePath() + "'", e);
            }
        }
        // The rename only happens if any old error file is gone. Otherwise the response stays
        // under the original name.
        if (!errorFile.exists() && !file.renameTo(errorFile)){
            LOGGER.warn(() -> "Could not rename error file '" + errorFile.getAbsolutePath() + ", old one is still saved under '" + file.getAbsolutePath() + "'");
        }
    }

    /**
     * This method is responsible for processing the download queue for the HttpDownloadThread.
     * It is called by the Java Thread class, initiated when the HttpDownloadThread is started.
     */
    @Override
    public void run() {
        // loop for ever, as long as the user wants to continue running.
        while (doRun) {
            // only download, if something is in the queue, otherwise wait for one second, and try again.
            if (!queueOfDownloads.isEmpty()) {
                // The queue is processed oldest first. Vector synchronises each call, so
                // addDownload may append while this runs.
                final HttpDownload httpDownload = queueOfDownloads.get(0);
                // remove the download we are going to do, from the line.
                queueOfDownloads.remove(httpDownload);

                final String urlForDebug = httpDownload.url;

                // Try to download the file.
                try {
                    final URI uri = createUri(httpDownload);

                    if (uri.toASCIIString().startsWith("file://")){
                        // if this is a file to copy, let us just do this and do not start a new download.
                        try (FileCopyHttpResponse response = new FileCopyHttpResponse(uri)){
                            httpDownload.responseFunction.workOnHttpResponse(response, false);
                        }
                    } else {
                        // The first attempt may signal a retry by returning false. Only the second
                        // attempt reports an IOException to onError.
                        if (!downloadByHttp(uri, httpDownload, true)) {
                            downloadByHttp(uri, httpDownload, false);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including cancellation and interruption, reaches onError
                    // together with the stack trace captured when the download was queued.
                    httpDownload.onError.accept(new StacktraceGivenRuntimeException("An error occurred, while trying to access " + urlForDebug, httpDownload.stackTrace, e));
                }
            } else {
                try {
                    // When the queue is empty it is polled once per second, so a stop is noticed
                    // within about a second.
                    Thread.sleep(1000);
                } catch (final InterruptedException ignored) {
                    // Not a problem if the sleep is interrupted
                }
            }
        }
    }

    private boolean downloadByHttp(URI uri, HttpDownload httpDownload, boolean retryAllowed) throws InterruptedException {
        final String urlForDebug = uri.toASCIIString();
        try {
            final HttpRequest.Builder tmpBuilder = HttpRequest.newBuilder().uri(uri).timeout(Duration.ofMinutes(30));
            httpDownload.requestEnricher.accept(tmpBuilder);
            LOGGER.debug(() -> "Starting download of " + urlForDebug);

            // now build the request a start sending it, hopefully creating a response.
            final HttpRequest httpRequest = tmpBuilder.build();
            final HttpResponse.BodyHandler<InputStream> curResponseBodyHandler = HttpResponse.BodyHandlers.ofInputStream();
            // Checked again just before sending, because stopDownloadThread may have run while the
            // request was being built.
            final HttpClient client = httpClient;
            if (client == null){
                // in the meantime the user might have canceled the download
                throw new RunwayRuntimeException("The download was canceled");
            }
            // Kept in a field so stopDownloadThread can close the body from another thread.
            curStreamHttpResponse = client.send(httpRequest, curResponseBodyHandler);

            // we got an response without error, so do the work on the response.
            LOGGER.debug(() -> "Stopped download of " + urlForDebug + " (" + curStreamHttpResponse.statusCode() + ")");

            // The response function decides whether a retry is wanted by returning false while
            // retryAllowed is true.
            final boolean returnValue = httpDownload.responseFunction.workOnHttpResponse(curStreamHttpResponse, retryAllowed);

            System.gc();
            return returnValue;
        } catch (final IOException e) {
            LOGGER.error(() -> "Could not start download for " + urlForDebug, e);
            if (!retryAllowed) {
                httpDownload.onError.accept(e);
            }
            return false;
        }
    }

    private URI createUri(final HttpDownload httpDownload) {
        URI uri;
        if (httpDownload.url.startsWith("file://") || httpDownload.url.startsWith("http://") || httpDownload.url.startsWith("https://")) {
            uri = URI.create(httpDownload.url);
        } else {
            // If the URL has no specified protocol, the base URL will be used by default.
            // Composing the URL, to be handled.
            uri = URI.create(httpDownload.runwayApp.getBaseUrl() + "/" + httpDownload.url);
        }
        return uri;
    }

    /**
     * Add a download to the queue of downloads, which will be handled later.
     *
     * @param httpDownload the download request to queue
     */
    public void addDownload(final HttpDownload httpDownload) {
        // This also throws before start() has been called, since isAlive is false until then.
        if (!isAlive()) {
            throw new RunwayRuntimeException("Download is not possible any more.");
        }
        queueOfDownloads.add(httpDownload);
    }

    private static final class RunwayHttpAuthenticator extends Authenticator {
        private UsernamePassword usernamePassword;
        private boolean offeredAuthentication;

        private RunwayHttpAuthenticator(final RunwayApp runwayApp) {
            String userName = runwayApp.getAuthenticationUserName();
            String password = runwayApp.getAuthenticationPassword();

            // The global settings replace both user name and password, but only when the app has
            // no user name.
            if (StringHelper.isEmpty(userName)) {
                userName = RunwaySettingsManager.INSTANCE.getAuthenticationUser();
                password = RunwaySettingsManager.INSTANCE.getAuthenticationPassword();
            }
            usernamePassword = new UsernamePassword(userName, password);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // A repeated call means the credentials already offered were not accepted, so every
            // call after the first asks the supplier, as does the first call when a value is
            // missing.
            if (!usernamePassword.allValuesSet() || offeredAuthentication) {
                usernamePassword = HttpConnectionManager.getCredentialsSupplier().apply(usernamePassword);
            }

            offeredAuthentication = true;
            return new PasswordAuthentication(usernamePassword.getUsername(), usernamePassword.getPassword().toCharArray());
        }
    }
}
