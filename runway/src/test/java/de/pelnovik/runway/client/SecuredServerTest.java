/*
 * Runs starts against servers that need a trusted certificate, a client certificate or a login,
 * answering the real prompts from the test thread. The tests run in @Order and build on stored
 * settings: test 0 leaves the key store off, test 1 turns the custom trust store on, and test 2
 * the custom key store. Every server goes into SERVERS through serve, so stopAll can close them
 * all after the launched apps are killed. A start that waits on a prompt runs through startLater,
 * and answerPrompt then fills and closes the dialog that shownDialog returns.
 */
package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.onFx;
import static de.pelnovik.runway.client.LauncherTestSupport.start;
import static de.pelnovik.runway.client.LauncherTestSupport.startLater;
import static de.pelnovik.runway.client.LauncherTestSupport.storedSetting;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.remoting.security.CustomSSLSystemProperties;
import de.pelnovik.runway.client.remoting.security.CustomTrustManagerFactory;
import de.pelnovik.runway.client.visualisation.LoginDialog;
import de.pelnovik.runway.client.visualisation.SecurityPasswordDialog;
import de.pelnovik.runway.stubs.StandInServer;
import de.pelnovik.runway.stubs.StubKeys;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Trusted certificates, client certificate and server login, with the prompts that Runway.start installs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecuredServerTest {

    private static final List<StandInServer> SERVERS = new ArrayList<>();

    @BeforeAll
    static void installPrompts() {
        LauncherTestSupport.startFx();
        // Installed before any start, since a start that needs credentials or a key store password
        // asks these suppliers.
        HttpConnectionManager.setCredentialsSupplier(LoginDialog.createLoginPasswordSupplier());
        HttpConnectionManager.setSecurityPasswordSupplier(SecurityPasswordDialog.createPasswordSupplier());
    }

    @AfterAll
    static void stopAll() {
        LauncherTestSupport.killStartedApps();
        SERVERS.forEach(StandInServer::close);
    }

    private static String serve(StandInServer server, String appName) throws Exception {
        SERVERS.add(server.appName(appName));
        server.start(0);
        return server.baseUrl();
    }

    /** Types the values into the prompt's fields and presses OK; without values presses Cancel. */
    private static void answerPrompt(String... values) throws Exception {
        // The fields are filled in the order lookupAll finds them, so values must follow the
        // dialog's field order; more values than fields makes next throw.
        DialogPane prompt = LauncherTestSupport.shownDialog();
        onFx(() -> {
            Iterator<Node> fields = prompt.lookupAll(".text-field").iterator();
            for (String value : values) {
                ((TextField) fields.next()).setText(value);
            }
            // The button is found by its ButtonData, not by position; no values mean Cancel.
            ButtonData button = values.length == 0 ? ButtonData.CANCEL_CLOSE : ButtonData.OK_DONE;
            ((Button) prompt.getButtonTypes().stream().filter(type -> type.getButtonData() == button).map(prompt::lookupButton).findFirst().orElseThrow()).fire();
            return null;
        });
    }

    private static String notAvailable(String url) {
        // The translated start failure message with the URL filled in.
        return Translator.translate("runway.msg.Could_not_start_x_offline_or_online", url);
    }

    @Test
    @Order(0)
    void keyStoreChooserCancelledWithNoKeyStoreLeavesItOffAndStartsWork() throws Exception {
        String url = serve(new StandInServer(), "plain");
        // The second item of the Settings > ClientAuth submenu is the one that opens the key store
        // chooser.
        MenuItem customKeyStore = onFx(() -> ((Menu) new SettingsMenu().getItems().stream()
                .filter(item -> item.getText().equals(Translator.translate("runway.ui.menu.Settings.ClientAuth"))).findFirst().orElseThrow()).getItems().get(1));
        // Fired on the FX thread through runLater without waiting, so this thread stays free to
        // type.
        CompletableFuture<Void> chosen = CompletableFuture.runAsync(customKeyStore::fire, Platform::runLater);
        // Escape, typed from outside the FX thread, cancels the native file chooser, then closes the error shown for the missing key store
        Robot keyboard = new Robot();
        // At most 60 rounds of Escape, one second apart, until the item's action has returned.
        for (int tries = 0; tries < 60 && !chosen.isDone(); tries++) {
            keyboard.keyPress(KeyEvent.VK_ESCAPE);
            keyboard.keyRelease(KeyEvent.VK_ESCAPE);
            Thread.sleep(1000);
        }
        // The action must be done by now; get still fails after one second if it is not.
        chosen.get(1, SECONDS);

        // The cancelled choice leaves the key store stored as off.
        assertEquals("false", storedSetting("customKeyStore"));
        assertNull(start(url));
    }

    @Test
    @Order(1)
    void httpsServerIsTrustedThroughTheCustomTrustStoreOnly() throws Exception {
        String url = serve(new StandInServer().https(true), "tls");
        // Before the trust store is set, the TLS server is not trusted and the start fails.
        assertEquals(notAvailable(url), start(url));

        // what Settings > Trusted certificates > Custom does with the chosen .jks
        StubKeys.copyTo(StubKeys.SERVER_TRUST_STORE, RunwaySettingsManager.INSTANCE.composeCustomTrustStoreFile().toPath());
        RunwaySettingsManager.INSTANCE.setTrustStore(true, false);
        CustomSSLSystemProperties.apply();

        // The stub trust store holds exactly one certificate.
        assertEquals(1, CustomTrustManagerFactory.getNumberOfTrustedCerts());
        assertEquals("true", storedSetting("customTrustStore"));
        assertNull(start(url));
    }

    @Test
    @Order(2)
    void clientCertificateOfTheCustomKeyStoreOpenedAfterThePasswordPrompt() throws Exception {
        String url = serve(new StandInServer().requireClientCertificate(true), "client-auth");
        // The stub client key store is copied to the custom key store file, and the custom key
        // store is then turned on.
        StubKeys.copyTo(StubKeys.CLIENT_KEY_STORE, RunwaySettingsManager.INSTANCE.composeCustomKeyStoreFile().toPath());
        RunwaySettingsManager.INSTANCE.setKeyStore(true, false);
        assertEquals("true", storedSetting("customKeyStore"));

        // Started in the background because opening the key store asks for its password and the
        // start waits for the answer.
        CompletableFuture<String> started = startLater(url);
        // The only value goes into the password field.
        answerPrompt(StubKeys.PASSWORD);

        // null means the client certificate was accepted and the app started.
        assertNull(started.get(180, SECONDS));
    }

    @Test
    @Order(3)
    void serverLoginAskedForWithTheLoginDialog() throws Exception {
        String url = serve(new StandInServer().basicAuth("anna", "secret"), "login");

        // The server wants basic authentication, so the start waits for the login dialog.
        CompletableFuture<String> started = startLater(url);
        // The values go into the user name and password fields, in that order.
        answerPrompt("anna", "secret");

        assertNull(started.get(180, SECONDS));
    }

    @Test
    @Order(4)
    void loginOfTheJournalUrlUsedWithoutAsking() throws Exception {
        String url = serve(new StandInServer().basicAuth("ben", "pass"), "url-login");

        // Called on this thread, since no prompt is expected: the credentials come from the query
        // of the URL.
        assertNull(start(url + "?authentication-username=ben&authentication-password=pass"));
    }

    @Test
    @Order(5)
    void cancelledLoginEndsInTheJobsError() throws Exception {
        String url = serve(new StandInServer().basicAuth("anna", "secret"), "no-login");

        CompletableFuture<String> started = startLater(url);
        // No values, so the login is cancelled.
        answerPrompt();

        assertEquals(notAvailable(url), started.get(180, SECONDS));
        // The cancelled start leaves no process for the URL.
        assertTrue(RunningRunwayAppManager.INSTANCE.getProcessesForApp(url).isEmpty());
    }
}
