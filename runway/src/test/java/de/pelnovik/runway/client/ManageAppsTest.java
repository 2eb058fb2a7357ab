package de.pelnovik.runway.client;

import static de.pelnovik.runway.client.LauncherTestSupport.await;
import static de.pelnovik.runway.client.LauncherTestSupport.dataRoot;
import static de.pelnovik.runway.client.LauncherTestSupport.installedApp;
import static de.pelnovik.runway.client.LauncherTestSupport.onFx;
import static de.pelnovik.runway.client.LauncherTestSupport.read;
import static de.pelnovik.runway.client.LauncherTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelnovik.runway.client.manager.ApplicationSortingEnum;
import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.client.visualisation.LoggingPane;
import de.pelnovik.runway.client.visualisation.StarterAppPane;
import de.pelnovik.runway.client.visualisation.StarterAppTooltipPane;
import de.pelnovik.runway.client.visualisation.StarterPane;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.stubs.SampleAppPublisher;
import de.pelnovik.runway.stubs.StandInServer;
import de.pelnovik.runway.stubs.sample.SampleApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Managing running and installed apps as the app list, its rows and the Applications menu do it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManageAppsTest {

    private static final StandInServer SERVER = new StandInServer();
    /**
     * A second app with its own name gives the sort and filter test two rows to compare.
     */
    private static final StandInServer OTHER = new StandInServer().appName("other");
    /**
     * Built once in BeforeAll and shared by all tests, so rows added or removed by one test are
     * seen by the next.
     */
    private static StarterPane list;
    private static MenuBar menuBar;

    @BeforeAll
    static void startTheSampleApp() throws Exception {
        LauncherTestSupport.startFx();
        SERVER.start(0);
        OTHER.start(0);
        // The sample app is installed before the pane is built, so the list starts with its row.
        assertNull(start(SERVER.baseUrl()));
        // the launcher window's list and menu, filled as RunwayUi fills them
        list = onFx(StarterPane::new);
        list.runwayAppListWasChanged();
        menuBar = (MenuBar) onFx(RunwayUi::new).lookup("#menuBar");
    }

    @AfterAll
    static void stopAll() {
        LauncherTestSupport.killStartedApps();
        SERVER.close();
        OTHER.close();
    }

    /**
     * Turns checked exceptions into unchecked ones, so FX queries can sit inside await's Supplier
     * lambdas.
     */
    private static <T> T fx(Callable<T> callable) {
        try {
            return onFx(callable);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<RunwayProcess> processes(String baseUrl) {
        return RunningRunwayAppManager.INSTANCE.getProcessesForApp(baseUrl);
    }

    private static StarterAppPane row(String baseUrl) {
        // Null when no row shows this base URL; the removal test waits for that.
        return fx(() -> list.resolveStarterAppPanes().stream().filter(pane -> pane.getRunwayApp().getBaseUrl().equals(baseUrl)).findFirst().orElse(null));
    }

    private static List<String> shownRows() {
        // Only visible panes count, because the text filter hides rows instead of removing them.
        return fx(() -> list.resolveStarterAppPanes().stream().filter(Node::isVisible).map(pane -> pane.getRunwayApp().getBaseUrl()).collect(Collectors.toList()));
    }

    /** Files of apps, libraries and runtimes under the data folder (the walk fails while files are being deleted). */
    private static List<String> cached() {
        try (Stream<Path> files = Files.walk(dataRoot())) {
            // Paths are made relative to the data root and sorted, so comparisons with expected
            // lists do not depend on walk order.
            return files.filter(Files::isRegularFile).map(file -> dataRoot().relativize(file).toString())
                    .filter(name -> name.startsWith("rnwy-") || name.startsWith("libcache") || name.startsWith("runtimes")).sorted().collect(Collectors.toList());
        } catch (Exception whileFilesGo) {
            // A one-element list with the error text never equals an expected list, so await
            // simply polls again.
            return List.of(whileFilesGo.toString());
        }
    }

    private static DialogPane shownDialog() throws InterruptedException {
        // Unlike the shared helper, this one requires the scene root itself to be the DialogPane.
        return await(() -> fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(window -> window.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null)), 30);
    }

    private static void pressOk(DialogPane dialog) {
        // Fails through orElseThrow when the dialog has no button with OK_DONE data.
        fx(() -> {
            ((Button) dialog.lookupButton(dialog.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    .findFirst().orElseThrow())).fire();
            return null;
        });
    }

    /** Menu "Clear cache...", one check box of its dialog set, OK. */
    private static void clearCacheWith(int checkBox, boolean selected) throws Exception {
        // Index 3 of the first menu is taken to be "Clear cache...".
        MenuItem clearCache = menuBar.getMenus().get(0).getItems().get(3);
        await(() -> !clearCache.isDisable(), 60);
        // The menu action runs on the FX thread and only returns after the dialog is answered, so
        // this thread stays free to find and fill the dialog; chosen completes once OK has been
        // handled.
        CompletableFuture<Void> chosen = CompletableFuture.runAsync(clearCache::fire, Platform::runLater);
        DialogPane dialog = shownDialog();
        fx(() -> {
            ((CheckBox) new ArrayList<>(dialog.lookupAll(".check-box")).get(checkBox)).setSelected(selected);
            return null;
        });
        pressOk(dialog);
        chosen.get(30, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void terminatingAProcessEndsItsJvmAndItsRow() throws Exception {
        assertNull(start(SERVER.baseUrl()));
        RunwayProcess first = processes(SERVER.baseUrl()).get(0);
        StarterAppPane row = row(SERVER.baseUrl());
        // Two containers mean two processes: the one from BeforeAll and the one just started.
        await(() -> fx(() -> row.lookupAll(".app-process-container").size() == 2), 10);

        // what the terminate button runs once confirmed
        RunningRunwayAppManager.INSTANCE.killProcess(first);

        // Waits for the JVM itself to exit, not just for the manager's list to change.
        first.getProcessHandle().onExit().get(30, TimeUnit.SECONDS);
        await(() -> fx(() -> row.lookupAll(".app-process-container").size() == 1), 10);
        assertEquals(1, processes(SERVER.baseUrl()).size());
    }

    @Test
    @Order(2)
    void theLogViewShowsStandardOutputReloadsAndCopiesItsPath() throws Exception {
        RunwayProcess process = processes(SERVER.baseUrl()).get(0);
        Path log = RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(process).toPath();
        // the log button of the process row
        LoggingPane pane = onFx(() -> LoggingPane.construct(process));
        TextArea text = (TextArea) pane.getCenter();
        List<Node> buttons = ((ButtonBar) pane.getBottom()).getButtons();
        // Showing and reloading are repeated until the app has written its marker line to the log.
        await(() -> fx(() -> {
            pane.show();
            pane.reloadLog();
            return text.getText().contains("marker written to");
        }), 30);

        // Appending straight to the file shows that the reload button (button 0) reads the file
        // again; button 1 copies the log's path to the clipboard.
        Files.writeString(log, "one more line\n", StandardOpenOption.APPEND);
        onFx(() -> {
            ((Button) buttons.get(0)).fire();
            ((Button) buttons.get(1)).fire();
            return null;
        });

        // The log is read from its start, so it begins with the sample app's first line.
        assertTrue(fx(text::getText).startsWith(SampleApp.START_LINE));
        assertTrue(fx(text::getText).contains("one more line"));
        assertEquals(log.toAbsolutePath().toString(), fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    @Order(3)
    void editedOptionsAreStoredShownAndReachTheNextStart() throws Exception {
        RunwayApp app = installedApp(SERVER.baseUrl());
        StarterAppPane row = row(SERVER.baseUrl());
        // German is set so the dialog's property description appears in German; it is set back to
        // English after OK.
        RunwaySettingsManager.INSTANCE.displayLocaleProperty().set(Locale.GERMAN);
        // what the settings button runs
        CompletableFuture<Void> edited = CompletableFuture.runAsync(() -> {
            RunningRunwayAppManager.INSTANCE.editOptions(app);
            row.refreshValues();
        }, Platform::runLater);
        DialogPane dialog = shownDialog();

        assertEquals("Gruß, den die Beispiel-App beim Start ausgibt", fx(() -> ((Label) dialog.lookup(".property-description")).getText()));
        fx(() -> {
            // The greeting field is found by an id equal to the property name.
            dialog.lookupAll(".property-value").stream().filter(field -> SampleApp.GREETING_PROPERTY.equals(field.getId()))
                    .forEach(field -> ((TextField) field).setText("Hallo Runway"));
            ((ColorPicker) dialog.lookup(".color-picker")).setValue(Color.web("#336699"));
            return null;
        });
        pressOk(dialog);
        edited.get(30, TimeUnit.SECONDS);
        RunwaySettingsManager.INSTANCE.displayLocaleProperty().set(Locale.ENGLISH);

        assertTrue(read(RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(app).toPath())
                .contains("key=\"" + SampleApp.GREETING_PROPERTY + "\" value=\"Hallo Runway\""));
        // The chosen colour becomes the row's background style.
        assertEquals("-fx-background-color: #336699;", fx(() -> row.lookup(".app-start-container").getStyle()));
        int running = processes(SERVER.baseUrl()).size();
        // A fresh start must read the stored options, so the sample app writes the new greeting
        // into its marker file.
        RunningRunwayAppManager.INSTANCE.startWebApp(app);
        await(() -> processes(SERVER.baseUrl()).size() > running, 120);
        Path marker = RunwaySettingsManager.INSTANCE.composeNativePath(app).toPath().resolve(SampleAppPublisher.MARKER_FILE_NAME);
        await(() -> read(marker).contains(SampleApp.GREETING_PROPERTY + "=Hallo Runway"), 30);
    }

    /** Press, release and click on the node, with the popup trigger on the press only, as GTK reports it. */
    private static void clickAsGtk(Node node, MouseButton button, boolean shift) throws Exception {
        onFx(() -> {
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                // Arguments are set as for a real click: one click, button-down flags matching the
                // button, a popup trigger only on a right press, still since press, and no pick
                // result.
                Event.fireEvent(node, new MouseEvent(type, 5, 5, 5, 5, button, 1, shift, false, false, false, button == MouseButton.PRIMARY, false,
                        button == MouseButton.SECONDARY, false, type == MouseEvent.MOUSE_PRESSED && button == MouseButton.SECONDARY, true, null));
            }
            return null;
        });
    }

    @Test
    @Order(4)
    void shiftRightClickOnTheEntryShowsTheAppsDataAndOnlyALeftClickStartsIt() throws Exception {
        RunwayApp app = installedApp(SERVER.baseUrl());
        Node entry = row(SERVER.baseUrl()).lookup(".app-start-container");
        // A snapshot of the jobs; if no job is added, containsAll stays true, which shows that no
        // start began.
        List<ProcessingJob> jobsBefore = new ArrayList<>(ProcessingJobsManager.INSTANCE.getJobsReadOnly());

        clickAsGtk(entry, MouseButton.SECONDARY, true);
        DialogPane dialog = shownDialog();
        // The values are read from the odd positions of the pane's labels (1, 3, 5, 7, 9).
        List<String> texts = fx(() -> ((StarterAppTooltipPane) dialog.getContent()).getChildren().stream().map(label -> ((Label) label).getText())
                .collect(Collectors.toList()));
        fx(() -> {
            ((Button) dialog.lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });

        DateFormat format = DateFormat.getDateTimeInstance();
        assertEquals(List.of(app.renderTitle(), SERVER.baseUrl(), RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(app).getAbsolutePath(),
                        format.format(app.getInitialInstallationTime()), format.format(app.getLastUsageTime())),
                List.of(texts.get(1), texts.get(3), texts.get(5), texts.get(7), texts.get(9)));
        assertTrue(jobsBefore.containsAll(ProcessingJobsManager.INSTANCE.getJobsReadOnly()), "nothing started");

        clickAsGtk(entry, MouseButton.SECONDARY, false);
        clickAsGtk(entry, MouseButton.MIDDLE, false);
        assertTrue(jobsBefore.containsAll(ProcessingJobsManager.INSTANCE.getJobsReadOnly()), "a right or middle click starts nothing");

        int running = processes(SERVER.baseUrl()).size();
        // Only the left click adds a process.
        clickAsGtk(entry, MouseButton.PRIMARY, false);
        await(() -> processes(SERVER.baseUrl()).size() > running, 120);
    }

    @Test
    @Order(5)
    @SuppressWarnings("unchecked")
    void theListFiltersByTextAndSortsInTheChosenOrderWhichIsKept() throws Exception {
        String sample = SERVER.baseUrl();
        String other = OTHER.baseUrl();
        assertNull(start(other));
        int running = processes(sample).size();
        RunningRunwayAppManager.INSTANCE.startWebApp(installedApp(sample));
        await(() -> processes(sample).size() > running, 120);
        // Both time orders put the newest first: other was installed after sample, giving [other,
        // sample], but sample was started after other, giving [sample, other].
        Map<ApplicationSortingEnum, List<String>> expected = Map.of(ApplicationSortingEnum.NAME, Stream.of(sample, other).sorted().collect(Collectors.toList()),
                ApplicationSortingEnum.LAST_START, List.of(sample, other), ApplicationSortingEnum.INSTALLATION_TIME, List.of(other, sample));
        ComboBox<ApplicationSortingEnum> sorting = (ComboBox<ApplicationSortingEnum>) list.lookup(".combo-box");

        for (ApplicationSortingEnum order : ApplicationSortingEnum.values()) {
            fx(() -> {
                sorting.setValue(order);
                return null;
            });
            // Each order is checked against the rows as shown, after the combo box value changes.
            await(() -> expected.get(order).equals(shownRows()), 10);
        }
        fx(() -> {
            ((TextField) list.lookup(".text-field")).setText("OTHER");
            return null;
        });

        await(() -> List.of(other).equals(shownRows()), 10);
        // The flush writes the stored sorting to the preferences file under the test home, where
        // the check expects the last order the loop chose.
        Preferences.userRoot().node("/de/pelnovik/runway").flush();
        assertTrue(read(LauncherTestSupport.prepareHome().resolve(".java/.userPrefs/de/pelnovik/runway/prefs.xml"))
                .contains("<entry key=\"applicationSorting\" value=\"INSTALLATION_TIME\"/>"));
    }

    @Test
    @Order(6)
    void killAllFromTheMenuEndsEveryApp() throws Exception {
        MenuItem killAll = menuBar.getMenus().get(0).getItems().get(2);
        List<RunwayProcess> running = RunningRunwayAppManager.INSTANCE.getLivingProcesses();
        // Two distinct apps are running at this point: sample and other.
        assertEquals(2, running.stream().map(RunwayProcess::getRunwayApp).distinct().count());
        // Disabled while no job is listed, even though processes are running.
        assertTrue(killAll.isDisable());

        // enabled only while jobs are listed, as while an app starts
        RunningRunwayAppManager.INSTANCE.startWebApp(installedApp(OTHER.baseUrl()));
        assertFalse(killAll.isDisable());
        fx(() -> {
            killAll.fire();
            return null;
        });

        // Waits until the manager lists no processes and every process counted before has also
        // died.
        await(() -> RunningRunwayAppManager.INSTANCE.getLivingProcesses().isEmpty() && running.stream().noneMatch(RunwayProcess::isAlive), 120);
    }

    @Test
    @Order(7)
    void clearingTheCacheWithNoOptionChosenFilesNoJob() throws Exception {
        // Box 1 is cleared, and the other boxes are left unchecked, so no option is chosen; the
        // dialog must then add no job.
        clearCacheWith(1, false);

        assertTrue(ProcessingJobsManager.INSTANCE.getJobsReadOnly().isEmpty());
    }

    @Test
    @Order(8)
    void removingAnAppEndsItAndDeletesItsJournalAndUnusedFiles() throws Exception {
        assertNull(start(OTHER.baseUrl()));
        RunwayApp other = installedApp(OTHER.baseUrl());
        RunwayProcess process = processes(OTHER.baseUrl()).get(0);
        // A library that no installed app uses, which removing an app is expected to delete.
        Files.createFile(Files.createDirectories(dataRoot().resolve("libcache/00/000000")).resolve("no-longer-used.jar"));
        // Expected to remain: every cached file except the other app's own files and the
        // libcache/00 folder.
        List<String> kept = cached().stream().filter(name -> !name.startsWith(other.composeUniqueKey()) && !name.startsWith("libcache/00/"))
                .collect(Collectors.toList());

        // what the remove button runs once confirmed
        RunningRunwayAppManager.INSTANCE.removeWebApp(other);

        await(() -> kept.equals(cached()), 60);
        await(() -> row(OTHER.baseUrl()) == null, 10);
        // After removal only the sample app is still listed as installed.
        assertEquals(List.of(SERVER.baseUrl()), RunningRunwayAppManager.INSTANCE.getAvailableApplications().stream().map(RunwayApp::getBaseUrl)
                .collect(Collectors.toList()));
        assertFalse(process.isAlive());
    }

    @Test
    @Order(9)
    void clearingTheCacheRemovesWhatEachOptionNamesAfterEndingTheApps() throws Exception {
        assertNull(start(SERVER.baseUrl()));
        RunwayProcess process = processes(SERVER.baseUrl()).get(0);
        // The journal is the one file expected to survive clearing application data and runtimes,
        // which keeps the app installed.
        String journal = RunwaySettingsManager.INSTANCE.composeWebAppStorageFile(installedApp(SERVER.baseUrl())).getName();

        // Checking box 2 also removes the Java runtimes; the app is ended before its files go.
        clearCacheWith(2, true); // Java runtimes, besides application data chosen by default

        await(() -> List.of(journal).equals(cached()), 60);
        assertFalse(process.isAlive());
        assertNotNull(installedApp(SERVER.baseUrl()));

        // With box 0 checked too, the last cached file and the installed app are both gone, and so
        // is its row.
        clearCacheWith(0, true); // application shortcuts

        await(() -> cached().isEmpty() && RunningRunwayAppManager.INSTANCE.getAvailableApplications().isEmpty(), 60);
        await(() -> shownRows().isEmpty() && list.resolveStarterAppPanes().isEmpty(), 10);
    }
}
