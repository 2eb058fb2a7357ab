/*
 * Builds the main Runway window content: a menu bar with an Applications menu and a Settings menu,
 * above a switch pane that shows the starter pane while the job list is empty and the jobs pane
 * otherwise. Static helpers show confirmation, information and error dialogs owned by one shared
 * root window. That window is stored only by show, so informUser and showThrowable just log until
 * show has run. Menu actions do no work on the window themselves: they hand it to the singleton
 * managers, which start an app from a typed URL or file a kill-all or clear-cache job.
 */
package de.pelnovik.runway.client;

import de.pelnovik.runway.client.manager.ProcessingJobsManager;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.processmodel.clearingcache.ClearCacheJob;
import de.pelnovik.runway.client.processmodel.clearingcache.ClearCacheOptionEnum;
import de.pelnovik.runway.client.processmodel.processkilling.KillingAllProcessesJob;
import de.pelnovik.runway.client.visualisation.ButtonHelper;
import de.pelnovik.runway.client.visualisation.ClearCacheOptionDialog;
import de.pelnovik.runway.client.visualisation.JobsAndTasksPane;
import de.pelnovik.runway.client.visualisation.StarterPane;
import de.pelnovik.runway.client.visualisation.SwitchPane;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;

public class RunwayUi extends BorderPane
{
    /**
     * Shared by every static helper and set only at the end of show. While it is null, informUser
     * and showThrowable log without opening a dialog, and bringToFront needs show to have run
     * first.
     */
    private static Stage rootWindow = null;

    private final MenuBar menuBar = new MenuBar();

    /**
     * Created with empty text; the constructor binds the real label through Translator, as it does
     * for the other two menu items.
     */
    private final MenuItem menuStartApplicationByUrl = new MenuItem("");

    private final SeparatorMenuItem menuStartApplicationSeparator = new SeparatorMenuItem();

    private final Menu menuApplications = new Menu("Applications");
    private final Menu menuSettings = new SettingsMenu();

    private final MenuItem menuItemClearCache = new MenuItem("");
    private final MenuItem menuItemKillAllProcesses = new MenuItem("");

    private final StarterPane starterPane = new StarterPane();
    private final JobsAndTasksPane processPane = new JobsAndTasksPane();

    public RunwayUi()
    {
        menuBar.setId("menuBar");
        menuBar.setUseSystemMenuBar(true);

        Translator.bindStringProperty(menuApplications.textProperty(), "runway.ui.menu.Applications");
        menuBar.getMenus().add(menuApplications);

        Translator.bindStringProperty(menuStartApplicationByUrl.textProperty(), "runway.ui.menu.Applications.Start.By_URL");
        menuStartApplicationByUrl.setOnAction(event -> startByUrl());

        Translator.bindStringProperty(menuItemKillAllProcesses.textProperty(), "runway.ui.menu.KillAllProcesses");
        menuItemKillAllProcesses.setOnAction(event -> killAllProcessesClicked());
        // Starts disabled; only the jobs listener below enables it, once it sees a non-empty job
        // list.
        menuItemKillAllProcesses.setDisable(true);

        Translator.bindStringProperty(menuItemClearCache.textProperty(), "runway.ui.menu.ClearCache");
        menuItemClearCache.setOnAction(event -> clearCacheClicked());

        menuApplications.getItems().add(menuStartApplicationByUrl);
        menuApplications.getItems().add(menuStartApplicationSeparator);
        menuApplications.getItems().add(menuItemKillAllProcesses);
        menuApplications.getItems().add(menuItemClearCache);

        menuBar.getMenus().add(menuSettings);

        // Init starter pane (fill in the list of applications)
        starterPane.runwayAppListWasChanged();

        SwitchPane paneStarterProcess = new SwitchPane(starterPane, processPane);
        paneStarterProcess.setId("hBoxStarterAndJobSwitch");

        // Runs on every change to the job list and looks only at whether the whole list is empty,
        // not at what changed. The two menu items are always toggled in opposite directions:
        // kill-all is enabled only while jobs exist, and clear-cache only while none do.
        ProcessingJobsManager.INSTANCE.getJobsReadOnly().addListener((ListChangeListener) change ->
        {
            boolean jobsPaneVisible = !ProcessingJobsManager.INSTANCE.getJobsReadOnly().isEmpty();
            if (jobsPaneVisible)
            {
                menuItemKillAllProcesses.setDisable(false);
                menuItemClearCache.setDisable(true);
                paneStarterProcess.switchTo(processPane);
            }
            else
            {
                menuItemKillAllProcesses.setDisable(true);
                menuItemClearCache.setDisable(false);
                paneStarterProcess.switchTo(starterPane);
            }
        });

        setId("mainPane");

        setTop(menuBar);
        setCenter(paneStarterProcess);
    }

    /**
     * Same dialog with no action for No.
     */
    public static void askUserConfirmation(final String message, final Runnable onYes)
    {
        askUserConfirmation(message, onYes, null);
    }

    /**
     * Wrapped in Platform.runLater, so it can be called from any thread and returns before the
     * user answers; both callbacks then run on the FX thread. YES runs onYes and NO runs
     * onNoOrCancel. An empty dialog result becomes null, which matches neither button, so no
     * callback runs.
     */
    public static void askUserConfirmation(final String message, final Runnable onYes, final Runnable onNoOrCancel)
    {
        Platform.runLater(() ->
        {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            // The alert's dialog pane already has a scene and window right after construction, so
            // the icon is set before the alert is shown.
            setApplicationIcon((Stage) alert.getDialogPane().getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(rootWindow);
            alert.setTitle(Translator.translate("runway.ui.Confirmation"));
            alert.setHeaderText(message);
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

            ButtonHelper.decorateDialogButton(alert, ButtonType.YES, "yes", "runway.ui.Button.Yes");
            ButtonHelper.decorateDialogButton(alert, ButtonType.NO, "no", "runway.ui.Button.No");

            ButtonType buttonType = alert.showAndWait().orElse(null);
            if (ButtonType.YES.equals(buttonType) && onYes != null)
            {
                onYes.run();
            }
            else if (ButtonType.NO.equals(buttonType) && onNoOrCancel != null)
            {
                onNoOrCancel.run();
            }
        });
    }

    /**
     * Returns early if the stage already has an icon, so repeated calls on the same stage never
     * add duplicates. The image is read from a resource next to the Runway class. Any failure,
     * including a missing resource, is logged at info level, and the stack trace is printed if
     * logging itself fails, so no exception leaves this method.
     */
    protected static void setApplicationIcon(Stage stage)
    {
        try
        {
            if (!stage.getIcons().isEmpty())
            {
                return;
            }

            try (InputStream iconStream = Runway.class.getResourceAsStream("icon_64.png")) {
                stage.getIcons().add(new Image(iconStream));
            }
        }
        catch (Exception e)
        {
            try
            {
                LogManager.getLogger(RunwayUi.class).info("Could not load icon", e);
            }
            catch (Exception ex)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always logs the message. The dialog appears only once a root window exists, and it uses show
     * rather than showAndWait, so the queued task does not block waiting for Close.
     */
    public static void informUser(final String message)
    {
        LogManager.getLogger(Runway.class).info(message);

        if (rootWindow == null)
        {
            return;
        }

        Platform.runLater(() ->
        {
            Alert alert = new Alert(AlertType.INFORMATION);
            setApplicationIcon((Stage) alert.getDialogPane().getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(rootWindow);
            alert.setTitle(Translator.translate("runway.ui.Information"));
            alert.setHeaderText(message);
            alert.getButtonTypes().setAll(ButtonType.CLOSE);

            ButtonHelper.decorateDialogButton(alert, ButtonType.CLOSE, "no", "runway.ui.Button.Close");
            alert.show();
        });
    }

    /**
     * Turning always-on-top on and straight off again raises the window above other windows, which
     * toFront alone may not do. Must be called after show, because rootWindow is dereferenced
     * directly.
     */
    public static void bringToFront()
    {
        rootWindow.toFront();
        rootWindow.setAlwaysOnTop(true);
        rootWindow.setAlwaysOnTop(false);
    }

    public static void showException(String errorMessage, Exception e)
    {
        showThrowable(errorMessage, e);
    }

    /**
     * Never returns normally; the type parameter only lets callers write it in return position,
     * for example return showThrowableAndRethrow(msg, t). A RuntimeException is rethrown
     * unchanged, and any other Throwable, checked exceptions and Errors alike, is wrapped in a
     * RunwayRuntimeException.
     */
    public static <T> T showThrowableAndRethrow(String errorMessage, Throwable t)
    {
        showThrowable(errorMessage, t);

        if (t instanceof RuntimeException)
        {
            throw (RuntimeException) t;
        }
        else
        {
            throw new RunwayRuntimeException("An error occurred", t);
        }
    }

    private static void showThrowable(String errorMessage, Throwable t)
    {
        // The supplier builds the message lazily and falls back to t.toString() when errorMessage
        // is empty.
        LogManager.getLogger(Runway.class).error(() -> StringHelper.isEmpty(errorMessage) ? t.toString() : errorMessage, t);

        if (rootWindow == null)
        {
            return;
        }

        // On the FX thread the alert is shown at once and blocks until dismissed. From any other
        // thread it is queued, so the caller continues without waiting.
        if (Platform.isFxApplicationThread())
        {
            showThrowableAlert(errorMessage, t);
        }
        else
        {
            Platform.runLater(() -> showThrowableAlert(errorMessage, t));
        }
    }

    /**
     * Blocks until the user closes the dialog. The header falls back to the throwable's text when
     * no message is given, and the full stack trace goes into an expandable area only when a
     * throwable is present.
     */
    private static void showThrowableAlert(String errorMessage, Throwable t)
    {
        Alert alert = new Alert(AlertType.ERROR);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(rootWindow);
        setApplicationIcon((Stage) alert.getDialogPane().getScene().getWindow());
        alert.setTitle(Translator.translate("runway.ui.Exception"));
        alert.setHeaderText(StringHelper.isEmpty(errorMessage) ? t.toString() : errorMessage);
        alert.setContentText(t == null ? "" : t.getMessage());

        // Create expandable Exception.
        TextArea textArea = new TextArea();

        if (t != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);

            // Set expandable Exception into the dialog pane.
            textArea.setText(sw.toString());
            textArea.setEditable(false);
            textArea.setWrapText(true);

            // Unbounded maximum sizes let the text area fill the dialog when the details are
            // expanded.
            textArea.setMaxWidth(Double.MAX_VALUE);
            textArea.setMaxHeight(Double.MAX_VALUE);
            alert.getDialogPane().setExpandableContent(textArea);
        }

        alert.showAndWait();
    }

    public static Stage getRootWindow()
    {
        return rootWindow;
    }

    /**
     * Must run on the FX thread with a stage that has not been shown yet, because initStyle is
     * only allowed before the first show. Closing the window asks Runway to tear down.
     */
    protected void show(Stage primaryStage)
    {
        setApplicationIcon(primaryStage);

        primaryStage.setTitle("PELNOVIK Runway");
        primaryStage.setMinHeight(300);
        primaryStage.setMinWidth(450);
        primaryStage.initStyle(StageStyle.DECORATED);
        primaryStage.setOnCloseRequest(event -> Runway.tearDown(false));

        Scene scene = new Scene(this, 450, 300);
        scene.getStylesheets().add(Runway.class.getResource("runway.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.show();

        // The scene's window is primaryStage itself. It is stored only after show, so the static
        // helpers start opening dialogs only once the main window is visible.
        rootWindow = (Stage) primaryStage.getScene().getWindow();
    }

    /**
     * Does nothing while Runway is tearing down. The dialog blocks until it is closed, and a blank
     * or cancelled entry starts nothing.
     */
    private void startByUrl()
    {
        if (Runway.isTearingDown())
        {
            return;
        }

        TextInputDialog dialog = new TextInputDialog("https://");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(rootWindow);
        dialog.setTitle(Translator.translate("runway.ui.URLDialog.title"));
        dialog.setHeaderText(Translator.translate("runway.ui.URLDialog.explanation"));
        dialog.setContentText(Translator.translate("runway.ui.URLDialog.title") + " :");

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent() && !StringHelper.isEmpty(result.get()))
        {
            String tmpUrl = result.get();

            // If user doesn't specify the protocol, try HTTP
            if (!tmpUrl.startsWith("http") && !tmpUrl.startsWith("rnwy") && !tmpUrl.startsWith("file"))
            {
                tmpUrl = "http://" + tmpUrl;
            }

            RunningRunwayAppManager.INSTANCE.startWebApp(Collections.singletonList(tmpUrl), false);
        }
    }

    private void killAllProcessesClicked()
    {
        // Only files the job. The job list then changes, and the constructor's listener switches
        // to the jobs pane and updates the menu items.
        ProcessingJobsManager.INSTANCE.fileJobToBeStarted(new KillingAllProcessesJob());
    }

    private void clearCacheClicked()
    {
        // An empty list of chosen options files no job.
        List<ClearCacheOptionEnum> clearCacheOptionEnums = ClearCacheOptionDialog.promptForClearCacheOptions();
        if (!clearCacheOptionEnums.isEmpty())
        {
            ProcessingJobsManager.INSTANCE.fileJobToBeStarted(new ClearCacheJob(clearCacheOptionEnums));
        }
    }
}
