/*
 * Shows a RunwayUi window once and fires its Settings menu items on the FX thread, then checks
 * what each choice leaves in the stored settings, in the download client and in app starts. items
 * walks nested menus depth-first, so click finds any item under Settings, in submenus too, by its
 * text or id, and fails if none matches. The tests share the server and the window and run in
 * @Order; the cache folder chosen in test 3 and the language chosen in test 4 stay in place
 * afterwards, and test 4 ends with Spanish stored.
 */
package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.installedApp;
import static de.pelnovik.runway.client.LauncherTestSupport.onFx;
import static de.pelnovik.runway.client.LauncherTestSupport.start;
import static de.pelnovik.runway.client.LauncherTestSupport.storedSetting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.remoting.HttpDownloadThread;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.stubs.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Settings menu of the shown window, clicked on the FX thread. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsMenuTest {

    private static final StandInServer SERVER = new StandInServer();
    private static String baseUrl;
    /**
     * The second menu of the window's menu bar, set in showTheWindow.
     */
    private static Menu settings;

    @BeforeAll
    static void showTheWindow() throws Exception {
        LauncherTestSupport.startFx();
        SERVER.start(0);
        baseUrl = SERVER.baseUrl();
        settings = onFx(() -> {
            RunwayUi ui = new RunwayUi();
            ui.show(new Stage());
            // getTop is cast to the menu bar; index 1 is Settings, which follows Applications.
            return ((MenuBar) ui.getTop()).getMenus().get(1);
        });
    }

    @AfterAll
    static void stopAll() {
        LauncherTestSupport.killStartedApps();
        SERVER.close();
    }

    private static Stream<MenuItem> items(Menu menu) {
        // Submenus are replaced by their items recursively, so a Menu itself is never returned.
        return menu.getItems().stream().flatMap(item -> item instanceof Menu ? items((Menu) item) : Stream.of(item));
    }

    private static void click(String textOrId) throws Exception {
        onFx(() -> {
            // The first item in depth-first order that matches by text or by id is fired.
            items(settings).filter(item -> textOrId.equals(item.getText()) || textOrId.equals(item.getId())).findFirst().orElseThrow().fire();
            return null;
        });
    }

    @Test
    @Order(1)
    void aboutShowsTheRunningVersion() throws Exception {
        Properties version = new Properties();
        // The version file is read from the classpath, the same data the About dialog shows.
        try (InputStream in = Runway.class.getResourceAsStream("/de/pelnovik/runway/version.properties")) {
            version.load(in);
        }
        // Fails on a version that does not begin with major.minor digits, so the header check
        // cannot pass on an empty value.
        assertTrue(version.getProperty("version").matches("\\d+\\.\\d+.*"));

        click("About");

        DialogPane about = LauncherTestSupport.shownDialog();
        // Expected header: "Runway V", the version, a newline, "Build: " and the build timestamp.
        assertEquals("Runway V" + version.getProperty("version") + "\nBuild: " + version.getProperty("build.timestamp"), onFx(about::getHeaderText));
        // Closed on the FX thread, so no dialog stays open.
        onFx(() -> {
            ((Button) about.lookupButton(ButtonType.CLOSE)).fire();
            return null;
        });
    }

    @Test
    @Order(2)
    void httpVersionOfTheDownloadClientAndTheAppStartsWithHttp2() throws Exception {
        // Each click changes the builder that later download clients are made from, checked here
        // by building one.
        click("HTTP/1.1");
        assertEquals(HttpClient.Version.HTTP_1_1, HttpDownloadThread.createHttpClientBuilder().build().version());
        click("HTTP/2");
        assertEquals(HttpClient.Version.HTTP_2, HttpDownloadThread.createHttpClientBuilder().build().version());
        // The last choice, HTTP/2, is stored, and the start below runs with it.
        assertEquals("true", storedSetting("useHttp2"));

        assertNull(start(baseUrl));
    }

    @Test
    @Order(3)
    void newStartsGoToTheChosenCacheFolder() throws Exception {
        // The chosen folder is created under the home that prepareHome returns.
        File folder = Files.createDirectory(LauncherTestSupport.prepareHome().resolve("chosen-cache")).toFile();
        // The app must be found installed in the old location before the switch.
        assertNotNull(installedApp(baseUrl));

        // what Settings > Application data directory does with the chosen folder
        onFx(() -> {
            RunwaySettingsManager.INSTANCE.setApplicationDataRoot(folder);
            return null;
        });
        // After the switch the installed app is no longer found.
        assertNull(installedApp(baseUrl));
        assertEquals(folder.getAbsolutePath(), storedSetting("applicationDataRoot"));

        // This start installs the app again, now under the chosen root.
        assertNull(start(baseUrl));
        RunwayApp app = installedApp(baseUrl);
        List<RunwayProcess> processes = RunningRunwayAppManager.INSTANCE.getProcessesForApp(baseUrl);
        // The app's storage file, the java executable of its first runtime and the stdout log of
        // the newest process must all exist inside the chosen folder.
        for (File file : List.of(RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(app),
                RunwaySettingsManager.INSTANCE.composeRuntimeExecutableFile(app.getRuntimes().get(0), "java"),
                RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(processes.get(processes.size() - 1)))) {
            assertTrue(file.exists() && file.toPath().startsWith(folder.toPath()), file.toString());
        }
    }

    @Test
    @Order(4)
    void languageChangesTheTextsAtOnceAndIsKept() throws Exception {
        // The Settings menu title expected for each language.
        Map<String, String> settingsTitle = Map.of("fr", "Paramètres", "es", "Configuración", "pt", "Configurações", "en", "Settings", "de", "Einstellungen");
        // Each click relabels the menu at once and stores the language code.
        for (String language : List.of("fr", "es", "pt", "en", "de")) {
            click("Settings.Language." + language);
            assertEquals(settingsTitle.get(language), onFx(settings::getText));
            assertEquals(language, storedSetting("displayLocale"));
        }
        // The loop ends on German, so translations now come out in German.
        assertEquals("Starte Anwendung", Translator.translate("runway.taskdesc.StartingApplication"));

        // the next start reads it back
        Constructor<RunwaySettingsManager> nextStart = RunwaySettingsManager.class.getDeclaredConstructor();
        // The private constructor builds a fresh manager, which reads the stored locale the way a
        // new launcher would.
        nextStart.setAccessible(true);
        assertEquals(Locale.GERMAN, nextStart.newInstance().getDisplayLocale());
        click("Settings.Language.es");
        // Spanish, chosen afterwards, is read back the same way and stays stored after this test.
        assertEquals(new Locale("es"), nextStart.newInstance().getDisplayLocale());
    }
}
