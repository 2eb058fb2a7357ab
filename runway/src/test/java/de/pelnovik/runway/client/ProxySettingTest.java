/*
 * Drives the proxy editor dialog to store a proxy choice, then checks what later app starts do
 * with it. The shared server is started once, and the tests run in their @Order because the second
 * needs the journal and cache that the first test's final start leaves behind: its start must
 * succeed offline while the custom proxy points at a port where nothing listens. chooseProxy sets
 * the dialog's controls through CSS lookups on the FX thread, so it depends on the order and kind
 * of controls the dialog holds.
 */
package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.onFx;
import static de.pelnovik.runway.client.LauncherTestSupport.start;
import static de.pelnovik.runway.client.LauncherTestSupport.storedSetting;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.visualisation.ProxyEditorDialog;
import de.pelnovik.runway.stubs.StandInServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxySettingTest {

    private static final StandInServer SERVER = new StandInServer().appName("proxied");
    private static String baseUrl;

    @BeforeAll
    static void startServer() throws Exception {
        LauncherTestSupport.startFx();
        SERVER.start(0);
        // Read only after start, once the server has its address.
        baseUrl = SERVER.baseUrl();
    }

    @AfterAll
    static void stopAll() {
        // Apps started by the tests are killed before their server goes away.
        LauncherTestSupport.killStartedApps();
        SERVER.close();
    }

    /** Chooses in the dialog of Settings > Proxy and presses OK. */
    @SuppressWarnings("unchecked")
    private static void chooseProxy(String type, int port) throws Exception {
        // The radio button is picked by the position of type in the list NONE, SYSTEM, CUSTOM, so
        // CUSTOM selects the third .radio-button found; a type outside that list gives index -1
        // and throws. Host and port are written even for NONE, and the first button type's button
        // is fired.
        onFx(() -> {
            DialogPane pane = new ProxyEditorDialog().getDialogPane();
            ((RadioButton) pane.lookupAll(".radio-button").toArray()[List.of(ProxyEditorDialog.NONE, ProxyEditorDialog.SYSTEM, ProxyEditorDialog.CUSTOM).indexOf(type)]).setSelected(true);
            ((TextField) pane.lookup(".text-field")).setText("127.0.0.1");
            ((Spinner<Integer>) pane.lookup(".spinner")).getValueFactory().setValue(port);
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
    }

    @Test
    @Order(1)
    void downloadsGoToTheCustomProxyAndWithoutProxyTheStartWorksAgain() throws Exception {
        String request;
        CompletableFuture<String> started;
        // A loopback socket with a backlog of one acts as the proxy: it reads the launcher's first
        // request line and never answers.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            chooseProxy(ProxyEditorDialog.CUSTOM, proxy.getLocalPort());
            // The choice must be stored as type, host and port before any start is made.
            assertEquals(List.of("CUSTOM", "127.0.0.1", "" + proxy.getLocalPort()), List.of(storedSetting("proxyType"), storedSetting("proxyHost"), storedSetting("proxyPort")));
            // The start runs in the background, because its download waits on the proxy that this
            // thread has yet to accept.
            started = LauncherTestSupport.startLater(baseUrl);
            // accept fails after 60 s if the launcher never connects through the proxy.
            proxy.setSoTimeout(60_000);
            try (Socket connection = proxy.accept()) {
                // Only the first line is read; a request sent through an HTTP proxy carries the
                // full URL, which is why the expected line holds the whole journal URL.
                request = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                proxy.close(); // from now on nothing listens there
            }
        }
        assertEquals("GET " + SERVER.journalUrl() + " HTTP/1.1", request);
        // With the proxy gone and nothing downloaded earlier, the start ends within 180 s in this
        // failure message.
        assertEquals(Translator.translate("runway.msg.Could_not_start_x_offline_or_online", baseUrl), started.get(180, SECONDS));

        // NONE still fills in the port field; 80 is just a value for it.
        chooseProxy(ProxyEditorDialog.NONE, 80);
        // null from start means the app started.
        assertNull(start(baseUrl));
    }

    @Test
    @Order(2)
    void theStartedAppGetsTheProxyProperties() throws Exception {
        int port;
        // Opening and closing a socket yields a port where nothing listens right after.
        try (ServerSocket nothingListens = new ServerSocket(0)) {
            port = nothingListens.getLocalPort();
        }
        chooseProxy(ProxyEditorDialog.CUSTOM, port);

        assertNull(start(baseUrl)); // offline, from the stored journal and the cache

        // The last process listed for the URL is the one just started.
        List<RunwayProcess> processes = RunningRunwayAppManager.INSTANCE.getProcessesForApp(baseUrl);
        // The arguments come from the operating system's view of the launched process; orElseThrow
        // fails the test where the platform does not report them.
        List<String> arguments = List.of(processes.get(processes.size() - 1).getProcessHandle().info().arguments().orElseThrow());
        // Both the http and the https properties must carry the stored host and port.
        assertTrue(arguments.containsAll(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port)), arguments.toString());
    }
}
