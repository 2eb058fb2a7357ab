// Stands in for the Runway publishing web server (not part of this repo): serves the sample app's
// signed journal.rnwy, Java runtime and libraries over HTTP or HTTPS on the loopback address.
//
// Passwords (test only, see stubs/keys/make-keys.sh): every key store and key uses "runway-stubs"
// (StubKeys.PASSWORD):
//   stubs/keys/signing-2021.p12       journal/library signing key, alias pelnovik2021
//   stubs/keys/server.p12             server TLS key (SAN localhost, 127.0.0.1), alias server
//   stubs/keys/server-truststore.jks  trusts only the server cert: the launcher's custom trust store
//   stubs/keys/client.p12             client TLS key, alias client: the launcher's custom key store
//   stubs/keys/client-truststore.jks  trusts only the client cert: used by the server with --client-auth
// Basic authentication has no built-in user: it uses what --basic-auth USER:PASSWORD / basicAuth() gives.
//
// Build:  mvn -B -q -o install -pl stubs/server -am -DskipTests   (model, applicationlib and all stubs)
// Start:  mvn -B -q -o -pl stubs/server org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.args="--port 0"
//         (online, "mvn -B -q -pl stubs/server exec:java -Dexec.args=..." works too). It prints port=,
//         base-url= (http://127.0.0.1:<port>/sample), rnwy-url= and folder=, then serves until killed.
//         The first start makes the Java runtime with jlink (cached, see StubRuntime).
// Options: --port N (0 = free port, printed), --app-name NAME (default sample), --folder DIR,
//   --basic-auth USER:PASSWORD, --https, --client-auth (implies --https), --tamper-libraries,
//   --corrupt-library, --write-only DIR (write journal and files for a file: base URL, no server).
package de.pelnovik.runway.stubs;

import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.stubs.qftest.QfConnectAgent;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * In-process use (e.g. from a launcher test):
 * <pre>
 * try (StandInServer server = new StandInServer().basicAuth("user", "secret")) {
 *     int port = server.start(0);              // publishes the sample app, then serves it
 *     String url = server.rnwyUrl();           // rnwy://127.0.0.1:port/sample
 *     server.tamperLibrariesAfterSigning(true).publish();   // republish a broken variant
 * }
 * </pre>
 * The app is served under {@code <scheme>://127.0.0.1:<port>/<appName>/<path>}, e.g.
 * {@code /sample/journal.rnwy}; everything else is 404. Only GET and HEAD are answered.
 */
public final class StandInServer implements AutoCloseable {

    public static final String DEFAULT_APP_NAME = "sample";
    public static final String REALM = "Runway stand-in";
    private static final String USAGE = "Usage: [--port N] [--app-name NAME] [--folder DIR] [--basic-auth USER:PASSWORD]"
            + " [--https] [--client-auth] [--tamper-libraries] [--corrupt-library] [--write-only DIR]";

    private String appName = DEFAULT_APP_NAME;
    private String user;
    private String password;
    private boolean https;
    private boolean clientAuth;
    private boolean tamperLibraries;
    private boolean corruptLibrary;
    private boolean logRequests;
    private Path folder;
    private boolean ownFolder;

    private HttpServer server;
    private ExecutorService executor;
    private volatile Path servedFolder;

    public StandInServer appName(String appName) {
        this.appName = appName;
        return this;
    }

    /** Requires Basic authentication with this user and password (null user: none). */
    public StandInServer basicAuth(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    /** Serves HTTPS with the key of stubs/keys/server.p12. */
    public StandInServer https(boolean https) {
        this.https = https;
        return this;
    }

    /** Serves HTTPS and refuses clients without a certificate from stubs/keys/client-truststore.jks. */
    public StandInServer requireClientCertificate(boolean clientAuth) {
        this.clientAuth = clientAuth;
        return this;
    }

    /** Takes effect with the next {@link #publish()}; see {@link SampleAppPublisher#publish}. */
    public StandInServer tamperLibrariesAfterSigning(boolean tamper) {
        this.tamperLibraries = tamper;
        return this;
    }

    /** Takes effect with the next {@link #publish()}; see {@link SampleAppPublisher#publish}. */
    public StandInServer corruptLibrary(boolean corrupt) {
        this.corruptLibrary = corrupt;
        return this;
    }

    /** Folder the sample app is written to and served from; default: a new temporary folder. */
    public StandInServer folder(Path folder) {
        this.folder = folder;
        return this;
    }

    public StandInServer logRequests(boolean logRequests) {
        this.logRequests = logRequests;
        return this;
    }

    /**
     * Binds to the loopback address, publishes the sample app (unless {@link #serveFolder} was
     * called before) and serves it.
     *
     * @param port 0 picks a free port
     * @return the port bound
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https || clientAuth) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            SSLContext sslContext = StubKeys.serverSslContext(clientAuth);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = sslContext.getDefaultSSLParameters();
                    parameters.setNeedClientAuth(clientAuth);
                    params.setSSLParameters(parameters);
                }
            });
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        HttpContext context = server.createContext("/" + appName + "/", this::handle);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator(REALM) {
                @Override
                public boolean checkCredentials(String givenUser, String givenPassword) {
                    return MessageDigest.isEqual(bytes(user), bytes(givenUser))
                            && MessageDigest.isEqual(bytes(password), bytes(givenPassword));
                }
            });
        }
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        if (servedFolder == null) {
            publish();
        }
        return port();
    }

    /**
     * (Re)writes the sample app into the folder with the current options, the journal's base-url
     * being {@link #baseUrl()}, and serves that folder from now on.
     */
    public synchronized RunwayApp publish() throws IOException {
        if (server == null) {
            throw new IllegalStateException("start the server first, the journal carries its URL");
        }
        if (folder == null) {
            folder = Files.createTempDirectory("runway-stand-in-");
            ownFolder = true;
        }
        RunwayApp app = SampleAppPublisher.publish(folder, baseUrl(), tamperLibraries, corruptLibrary);
        servedFolder = folder;
        return app;
    }

    /** Serves a prepared folder as it is (no publishing); may be called before or after start. */
    public synchronized void serveFolder(Path prepared) {
        servedFolder = prepared.toAbsolutePath().normalize();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** {@code http(s)://127.0.0.1:<port>/<appName>}, without a trailing slash. */
    public String baseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        return (server instanceof HttpsServer ? "https" : "http") + "://" + host + ":" + port() + "/" + appName;
    }

    /** The same as {@link #baseUrl()} with the launcher's scheme, rnwy:// or rnwys://. */
    public String rnwyUrl() {
        return baseUrl().replaceFirst("^http", "rnwy");
    }

    public String journalUrl() {
        return baseUrl() + "/" + SampleAppPublisher.JOURNAL;
    }

    /** The folder being served. */
    public Path folder() {
        return servedFolder;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (ownFolder && folder != null) {
            try {
                StubRuntime.deleteTree(folder);
            } catch (IOException e) {
                // a temporary folder left behind is harmless
            }
            folder = null;
            servedFolder = null;
            ownFolder = false;
        }
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * A QF-Test stand-in folder for the launcher's --qftest option: stubs/qftest when the agent jar
     * comes from there (reactor build), else a temporary folder with misc/qfconnect.jar.
     */
    public static Path qfTestDir() throws IOException {
        Path agentJar;
        try {
            agentJar = Path.of(QfConnectAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        if (agentJar.getFileName().toString().equals("qfconnect.jar") && agentJar.getParent().getFileName().toString().equals("misc")) {
            return agentJar.getParent().getParent();
        }
        Path dir = Files.createTempDirectory("qftest-stand-in-");
        Files.createDirectories(dir.resolve("misc"));
        Files.write(dir.resolve("misc").resolve("qfconnect.jar"), SampleAppPublisher.jarOf(QfConnectAgent.class));
        return dir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = respond(exchange);
            if (logRequests) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            }
        }
    }

    private int respond(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            exchange.sendResponseHeaders(405, -1);
            return 405;
        }
        Path root = servedFolder;
        String relative = exchange.getRequestURI().getPath().substring(("/" + appName + "/").length());
        Path file = root == null ? null : root.resolve(relative).normalize();
        if (file == null || relative.isEmpty() || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return 404;
        }
        long size = Files.size(file);
        exchange.getResponseHeaders().set("Content-Type",
                file.getFileName().toString().endsWith(".rnwy") ? "application/xml" : "application/octet-stream");
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
            exchange.sendResponseHeaders(200, -1);
            return 200;
        }
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file, body);
        }
        return 200;
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        // the model logs through log4j-api; without log4j-core use its simple logger, not an error line
        if (System.getProperty("log4j.provider") == null) {
            System.setProperty("log4j.provider", "org.apache.logging.log4j.simple.internal.SimpleProvider");
        }
        StandInServer stub = new StandInServer().logRequests(true);
        int port = 0;
        Path writeOnly = null;
        for (Iterator<String> it = List.of(args).iterator(); it.hasNext(); ) {
            String arg = it.next();
            switch (arg) {
                case "--port" -> port = Integer.parseInt(it.next());
                case "--app-name" -> stub.appName(it.next());
                case "--folder" -> stub.folder(Path.of(it.next()));
                case "--basic-auth" -> {
                    String[] userPassword = it.next().split(":", 2);
                    stub.basicAuth(userPassword[0], userPassword.length > 1 ? userPassword[1] : "");
                }
                case "--https" -> stub.https(true);
                case "--client-auth" -> stub.requireClientCertificate(true);
                case "--tamper-libraries" -> stub.tamperLibrariesAfterSigning(true);
                case "--corrupt-library" -> stub.corruptLibrary(true);
                case "--write-only" -> writeOnly = Path.of(it.next());
                case "--help" -> {
                    System.out.println(USAGE);
                    return;
                }
                default -> {
                    System.err.println("Unknown argument " + arg + "\n" + USAGE);
                    System.exit(2);
                }
            }
        }
        if (writeOnly != null) {
            Files.createDirectories(writeOnly);
            SampleAppPublisher.publish(writeOnly, null, stub.tamperLibraries, stub.corruptLibrary);
            System.out.println("written to " + writeOnly.toAbsolutePath());
            System.out.println("base-url=" + SampleAppPublisher.fileBaseUrl(writeOnly));
            return;
        }
        System.out.println("publishing (the first run makes the Java runtime with jlink, this takes a while) ...");
        stub.start(port);
        System.out.println("port=" + stub.port());
        System.out.println("base-url=" + stub.baseUrl());
        System.out.println("rnwy-url=" + stub.rnwyUrl());
        System.out.println("folder=" + stub.folder());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        new CountDownLatch(1).await();
    }
}
