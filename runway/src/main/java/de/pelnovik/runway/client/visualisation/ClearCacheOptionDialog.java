/*
 * Lets the user pick which cached data to clear and returns the chosen ClearCacheOptionEnum
 * values. The private constructor builds three checkboxes in a one-column grid and ties the
 * shortcut option to the other two. It also starts two background threads that measure the runtime
 * and library cache directories and write the sizes into those checkbox labels on the FX thread.
 * promptForClearCacheOptions blocks until the dialog closes and turns a Cancel or a closed window
 * into an empty list.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.clearingcache.ClearCacheOptionEnum;
import de.pelnovik.runway.helper.StringHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClearCacheOptionDialog extends Dialog<List<ClearCacheOptionEnum>> {

    private static final Logger LOGGER = LogManager.getLogger(ClearCacheOptionDialog.class);

    private ClearCacheOptionDialog() {
        setTitle(Translator.translate("runway.ui.ClearCacheOptionDialog.Title"));
        setHeaderText(Translator.translate("runway.ui.ClearCacheOptionDialog.Header"));
        // The button types must be added before the casts below. lookupButton finds no node for a
        // type that has not been added yet.
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button)getDialogPane().lookupButton(ButtonType.OK)).setText(Translator.translate("runway.ui.Button.OK"));
        ((Button)getDialogPane().lookupButton(ButtonType.CANCEL)).setText(Translator.translate("runway.ui.Button.Cancel"));

        // create pane for content
        GridPane gridPane = new GridPane();
        gridPane.setVgap(9.0);
        gridPane.setPadding(new Insets(20, 10, 20, 10));
        // One column: minimum at preferred size, computed preferred width, no maximum, always
        // grows, left-aligned and filling its cell, so the checkboxes can stretch with the dialog.
        gridPane.getColumnConstraints().add(new ColumnConstraints(Region.USE_PREF_SIZE, Region.USE_COMPUTED_SIZE, Double.MAX_VALUE, Priority.ALWAYS, HPos.LEFT, true));
        gridPane.getRowConstraints().addAll(new RowConstraints(), new RowConstraints(), new RowConstraints());

        // create checkboxes of options
        CheckBox checkBoxClearApplicationShortcuts = new CheckBox(Translator.translate("runway.ui.ClearCacheOptionDialog.Option_ClearApplicationShortcuts", ""));
        checkBoxClearApplicationShortcuts.setSelected(false);
        // The checkbox width follows the grid width. For example, a 400 px grid gives a 360 px
        // checkbox.
        checkBoxClearApplicationShortcuts.prefWidthProperty().bind(gridPane.widthProperty().subtract(40));
        GridPane.setConstraints(checkBoxClearApplicationShortcuts, 0, 0);

        CheckBox checkBoxClearApplicationProgramData = new CheckBox(Translator.translate("runway.ui.ClearCacheOptionDialog.Option_ClearApplicationProgramData", ""));
        // Only the program-data option starts selected.
        checkBoxClearApplicationProgramData.setSelected(true);
        checkBoxClearApplicationProgramData.prefWidthProperty().bind(gridPane.widthProperty().subtract(40));
        GridPane.setConstraints(checkBoxClearApplicationProgramData, 0, 1);

        CheckBox checkBoxClearClearJavaRuntimes = new CheckBox(Translator.translate("runway.ui.ClearCacheOptionDialog.Option_ClearJavaRuntimes", ""));
        checkBoxClearClearJavaRuntimes.setSelected(false);
        checkBoxClearClearJavaRuntimes.prefWidthProperty().bind(gridPane.widthProperty().subtract(40));
        GridPane.setConstraints(checkBoxClearClearJavaRuntimes, 0, 2);

        // Ticking the shortcut option forces both other options on and locks them, so clearing
        // shortcuts always clears data and runtimes too. Unticking only unlocks them and leaves
        // them selected.
        checkBoxClearApplicationShortcuts.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                // select and lock program data and runtimes
                checkBoxClearApplicationProgramData.setSelected(true);
                checkBoxClearApplicationProgramData.setDisable(true);
                checkBoxClearClearJavaRuntimes.setSelected(true);
                checkBoxClearClearJavaRuntimes.setDisable(true);
            } else {
                // enable program data and runtimes
                checkBoxClearApplicationProgramData.setDisable(false);
                checkBoxClearClearJavaRuntimes.setDisable(false);
            }
        });



        gridPane.getChildren().addAll(
                checkBoxClearApplicationShortcuts,
                checkBoxClearApplicationProgramData,
                checkBoxClearClearJavaRuntimes);

        getDialogPane().setContent(gridPane);

        // Request focus on the first checkbox by default.
        Platform.runLater(checkBoxClearApplicationShortcuts::requestFocus);

        // Any button other than OK, such as Cancel or closing the window, gives an empty list. OK
        // gives the ticked options in a fixed order: shortcuts, data, runtimes. With shortcuts
        // ticked, all three are returned.
        setResultConverter(buttonType -> {
            List<ClearCacheOptionEnum> returnValue = new ArrayList<>();
            if (ButtonType.OK.equals(buttonType)) {
                if (checkBoxClearApplicationShortcuts.isSelected()) {
                    returnValue.add(ClearCacheOptionEnum.CLEAR_APPLICATION_SHORTCUTS);
                }
                if (checkBoxClearApplicationProgramData.isSelected()) {
                    returnValue.add(ClearCacheOptionEnum.CLEAR_APPLICATION_DATA);
                }
                if (checkBoxClearClearJavaRuntimes.isSelected()) {
                    returnValue.add(ClearCacheOptionEnum.CLEAR_RUNTIMES);
                }
            }
            return returnValue;
        });
        // The dialog is owned by the main window, so it opens over it and stays in front of it.
        initOwner(RunwayUi.getRootWindow());

        // calculate size of cached runtimes
        new CalculateSizeThread(RunwaySettingsManager.INSTANCE.composeRuntimesBaseDirectory(), x ->
                checkBoxClearClearJavaRuntimes.setText(Translator.translate(
                        "runway.ui.ClearCacheOptionDialog.Option_ClearJavaRuntimes",
                        "(" +  StringHelper.humanReadableByteCountSI(x) + ")"
                ))
        ).start();

        // calculate size of cached libraries
        new CalculateSizeThread(RunwaySettingsManager.INSTANCE.composeLibCacheDirectory(), x ->
                checkBoxClearApplicationProgramData.setText(Translator.translate(
                        "runway.ui.ClearCacheOptionDialog.Option_ClearApplicationProgramData",
                        "(" +  StringHelper.humanReadableByteCountSI(x) + ")"
                ))
        ).start();
    }

    public static List<ClearCacheOptionEnum> promptForClearCacheOptions() {
        // showAndWait blocks the caller until the dialog closes. orElse covers the case where the
        // dialog produces no result at all.
        return new ClearCacheOptionDialog().showAndWait().orElse(new ArrayList<>());
    }

    /**
     * A one-shot worker that totals the bytes under a path and reports the total only when it is
     * positive.
     */
    private static class CalculateSizeThread extends Thread {

        private final File directoryToGetSize;
        private final LongConsumer onCalculationFinished;

        private CalculateSizeThread(File directoryToGetSize, LongConsumer onCalculationFinished) {
            this.directoryToGetSize = directoryToGetSize;
            this.onCalculationFinished = onCalculationFinished;
        }

        @Override
        public void run() {
            long size = 0L;
            // A plain file counts by its own length. Otherwise every regular file under the tree
            // is summed.
            if (directoryToGetSize.isFile()) {
                size = directoryToGetSize.length();
            } else {
                try (Stream<Path> walk = Files.walk(directoryToGetSize.toPath())) {
                    size = walk.filter(p -> p.toFile().isFile()).mapToLong(p -> p.toFile().length()).sum();
                } catch (IOException e) {
                    LOGGER.warn("Could not calculate size of " + directoryToGetSize, e);
                }
            }
            // A total of 0, whether from an empty cache or a failed walk, leaves the label
            // unchanged. A positive total is handed to the callback on the FX thread.
            if (size > 0) {
                long finalSize = size;
                Platform.runLater(() -> onCalculationFinished.accept(finalSize));
            }
        }
    }
}
