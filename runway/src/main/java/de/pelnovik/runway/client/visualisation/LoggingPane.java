/*
 * Shows the last part of a RunwayProcess's standard-output log file in a read-only text area, in
 * its own Stage, with buttons to reload, copy the log file's absolute path, and close. construct
 * creates the pane, fills the text and sets up the stage titled after the app. show opens the
 * stage or raises it if it is already open. Failures while reading or locating the file are logged
 * and produce empty text or no clipboard change, not an exception.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.helper.FileHelper;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingPane extends BorderPane {

    private static final Logger LOGGER = LogManager.getLogger(LoggingPane.class);

    private final RunwayProcess runwayProcess;
    /**
     * Each pane owns one stage. Close only hides it, so show can bring the same window back.
     */
    private final Stage stage = new Stage();

    private final Button buttonReload = new Button();
    private final Button buttonCopyFileLink = new Button();
    private final Button buttonClose = new Button();

    private final TextArea textAreaLog = new TextArea();

    private LoggingPane(RunwayProcess process) {
        this.runwayProcess = process;

        textAreaLog.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        textAreaLog.setEditable(false);
        setCenter(textAreaLog);

        // init buttons
        ButtonHelper.decorateDialogButton(buttonReload, "reload", "runway.ui.Button.Reload");
        // Reload is the default button, so Enter triggers it. Close is the cancel button, so
        // Escape hides the window.
        buttonReload.setDefaultButton(true);
        buttonReload.setOnAction(event -> reloadLog());

        ButtonHelper.decorateDialogButton(buttonCopyFileLink, "copy", "runway.ui.Button.CopyLink");
        buttonCopyFileLink.setOnAction(event -> copyFileLink());

        ButtonHelper.decorateDialogButton(buttonClose, "no", "runway.ui.Button.Close");
        buttonClose.setCancelButton(true);
        buttonClose.setOnAction(event -> stage.hide());

        // place buttons at bottom (centered)
        ButtonBar hBoxButtons = new ButtonBar();
        // CANCEL_CLOSE lets the ButtonBar put Close in the platform's cancel position. The other
        // two buttons are marked OTHER.
        ButtonBar.setButtonData(buttonClose, ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonBar.setButtonData(buttonCopyFileLink, ButtonBar.ButtonData.OTHER);
        ButtonBar.setButtonData(buttonReload, ButtonBar.ButtonData.OTHER);

        Platform.runLater(buttonReload::requestFocus);
        hBoxButtons.getButtons().addAll(buttonReload, buttonCopyFileLink, buttonClose);

        BorderPane.setAlignment(hBoxButtons, Pos.CENTER);
        BorderPane.setMargin(hBoxButtons, new Insets(10.0, 10.0, 10.0, 10.0));
        setBottom(hBoxButtons);
    }

    public static LoggingPane construct(RunwayProcess process) {
        LoggingPane returnValue = new LoggingPane(process);
        // The log text is loaded after construction, once runwayProcess is set.
        returnValue.init(process);

        returnValue.stage.getIcons().add(new Image(Runway.class.getResourceAsStream("icon_64.png")));
        returnValue.stage.setTitle(Translator.translate("runway.msg.Logging") + " : " + process.getRunwayApp().renderTitle());
        // The pane becomes the root of a fixed 600 x 500 scene on its own stage.
        returnValue.stage.setScene(new Scene(returnValue, 600d, 500d));
        return returnValue;
    }

    /**
     * A null process gives an empty string. Any exception while locating or reading the file is
     * logged and also gives empty text.
     */
    public static String getStdOut(RunwayProcess runwayProcess) {
        if (runwayProcess == null) {
            return "";
        }
        try {
            File stdOutLoggingFile = RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(runwayProcess);
            return FileHelper.readLastPortionOfFile(stdOutLoggingFile);
        } catch (Exception e) {
            LOGGER.error("Could not access the StdOut log file", e);
            return "";
        }
    }

    private void copyFileLink() {
        try {
            // Only the absolute path of the log file goes to the clipboard, not its content.
            String absolutePath = RunwaySettingsManager.INSTANCE.getStdOutLoggingFile(runwayProcess).getAbsolutePath();
            ClipboardContent content = new ClipboardContent();
            content.putString(absolutePath);
            Clipboard.getSystemClipboard().setContent(content);
        } catch (Exception e) {
            LOGGER.error("Could not access the StdErr log file", e);
        }
    }



    private void init(RunwayProcess process) {
        textAreaLog.setText(getStdOut(process));
    }

    public void show() {
        // An already open window is brought to the front instead of being shown again.
        if (stage.isShowing()) {
            stage.toFront();
            return;
        }
        stage.show();
    }


    /**
     * The scroll offset and the selection (anchor and caret) are saved before the text is replaced
     * and restored afterwards, so a reload keeps the view in place. A selection from index 10 to
     * 25 is reselected at the same indexes in the new text.
     */
    public synchronized void reloadLog() {
        double scrollPosition = textAreaLog.getScrollTop();
        int anchor = textAreaLog.getAnchor();
        int caret = textAreaLog.getCaretPosition();
        textAreaLog.setText(getStdOut(runwayProcess));
        textAreaLog.setScrollTop(scrollPosition);
        textAreaLog.selectRange(anchor, caret);
    }
}
