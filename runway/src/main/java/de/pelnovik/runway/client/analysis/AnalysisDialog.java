/*
 * Builds the modal options dialog for collecting diagnostics from a running app and turns the
 * user's choices into an AnalysisSetting, or into null when the dialog is cancelled. The
 * constructor sets up the checkboxes, the flight-recording length box and the target zip path. It
 * then picks the layout by whether the app's first available runtime supports flight recording.
 * The flight recorder checkbox drives the combo box through flightRecorderOptionChanged, and the
 * result converter reads the combo selection, so a cleared selection is what yields zero recording
 * minutes.
 */
package de.pelnovik.runway.client.analysis;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class AnalysisDialog extends Dialog<AnalysisSetting> {

    private final CheckBox checkBoxEnvironment = new CheckBox(Translator.translate("runway.ui.AnalysisDialog.Option.SystemEnvironment"));
    private final CheckBox checkBoxHeapDump = new CheckBox(Translator.translate("runway.ui.AnalysisDialog.Option.HeapDump"));
    private final CheckBox checkBoxThreadDump = new CheckBox(Translator.translate("runway.ui.AnalysisDialog.Option.ThreadDump"));
    private final CheckBox checkBoxFlightRecorder = new CheckBox(Translator.translate("runway.ui.AnalysisDialog.Option.FlightRecorder"));
    /**
     * Holds only the ten FLIGHT_RECORD_* constants, and its selection is cleared whenever the
     * flight recorder checkbox is unchecked.
     */
    private final ComboBox<AnalysisEnum> comboBoxFlightRecorder = new ComboBox<>();
    private final HBox hBoxFlightRecorder = new HBox(checkBoxFlightRecorder, comboBoxFlightRecorder);

    private final Label labelSaveAs = new Label(Translator.translate("runway.ui.AnalysisDialog.SaveAs")+" : ");
    private final TextField textFieldSaveAs = new TextField();
    private final Button buttonSelect = new Button(Translator.translate("runway.ui.Button.Select"));
    private final HBox hBoxSaveAs = new HBox(labelSaveAs, textFieldSaveAs, buttonSelect);

    public AnalysisDialog(RunwayApp runwayApp){
        this.setTitle(Translator.translate("runway.ui.AnalysisDialog.Title"));
        this.setHeaderText(Translator.translate("runway.ui.AnalysisDialog.Header"));
        this.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button) this.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(Translator.translate("runway.ui.Button.OK"));
        Button cancelButton = (Button) this.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelButton.setText(Translator.translate("runway.ui.Button.Cancel"));

        // The environment option is forced on and disabled because every AnalysisSetting reports
        // environment as true; the style keeps the disabled box at full opacity with grey text so
        // it does not look faded.
        this.checkBoxEnvironment.setSelected(true);
        this.checkBoxEnvironment.setDisable(true);
        this.checkBoxEnvironment.setStyle("-fx-opacity: 1; -fx-text-fill: grey;");
        this.checkBoxEnvironment.setPadding(new Insets(3.0, 0, 0, 0));

        this.checkBoxHeapDump.setSelected(true);
        this.checkBoxHeapDump.setPadding(new Insets(3.0, 0, 0, 0));
        this.checkBoxThreadDump.setSelected(true);
        this.checkBoxThreadDump.setPadding(new Insets(3.0, 0, 0, 0));

        this.hBoxFlightRecorder.setSpacing(10.0);
        this.hBoxFlightRecorder.setAlignment(Pos.BASELINE_LEFT);
        this.checkBoxFlightRecorder.setSelected(false);
        // The direct call after registering the listener runs the unchecked branch once, so the
        // combo box starts disabled with no selection.
        this.checkBoxFlightRecorder.selectedProperty().addListener((observable, oldValue, newValue) -> flightRecorderOptionChanged());
        this.flightRecorderOptionChanged();

        // Only the minute constants are offered; THREAD_DUMP and HEAP_DUMP are left out of the
        // combo box.
        this.comboBoxFlightRecorder.setItems(FXCollections.observableArrayList(
                AnalysisEnum.FLIGHT_RECORD_1M,  AnalysisEnum.FLIGHT_RECORD_2M, AnalysisEnum.FLIGHT_RECORD_3M, AnalysisEnum.FLIGHT_RECORD_4M, AnalysisEnum.FLIGHT_RECORD_5M,
                AnalysisEnum.FLIGHT_RECORD_6M, AnalysisEnum.FLIGHT_RECORD_7M, AnalysisEnum.FLIGHT_RECORD_8M, AnalysisEnum.FLIGHT_RECORD_9M, AnalysisEnum.FLIGHT_RECORD_10M
        ));
        // Each cell shows the constant's translated label from toString; empty or reused cells get
        // null text so a recycled cell does not keep a stale label.
        this.comboBoxFlightRecorder.setCellFactory(x -> new ListCell<>() {
            @Override
            protected void updateItem(AnalysisEnum item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) setText(null);
                else setText(item.toString());
            }
        });
        this.comboBoxFlightRecorder.setMinWidth(90);

        // The default target is a timestamped zip in the user's home directory, named
        // SysInfos_yyyyMMdd_HHmmss.zip; Calendar.MONTH is zero-based, so January's 0 becomes 01
        // after the +1 and the %02d padding.
        Calendar calendar = new GregorianCalendar();
        Path filePath = Paths.get(System.getProperty("user.home"), "SysInfos_"
                + String.format("%04d", calendar.get(Calendar.YEAR))
                + String.format("%02d", calendar.get(Calendar.MONTH) + 1)
                + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
                +"_"+ String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
                + String.format("%02d", calendar.get(Calendar.MINUTE))
                + String.format("%02d", calendar.get(Calendar.SECOND)) +".zip"
        );
        this.textFieldSaveAs.setMinWidth(300);
        this.textFieldSaveAs.setText(filePath.toAbsolutePath().toString());

        buttonSelect.setOnAction(this::buttonSelectClicked);

        this.hBoxSaveAs.setSpacing(5.0);
        this.hBoxSaveAs.setAlignment(Pos.BASELINE_LEFT);
        this.hBoxSaveAs.setPadding(new Insets(10, 0, 0, 0));

        // The flight recorder row is added only when the first available runtime supports it;
        // otherwise its checkbox stays unchecked, the combo keeps no selection and the result
        // carries 0 minutes.
        RunwayAppJavaRuntime chosenRuntime = JavaRuntimeManager.INSTANCE.getFirstAvailableRuntime(runwayApp);
        VBox vBoxOptions;
        if(JavaRuntimeManager.INSTANCE.isFlightRecorderEnabled(chosenRuntime, runwayApp)){
            vBoxOptions = new VBox(checkBoxEnvironment, checkBoxHeapDump, checkBoxThreadDump, hBoxFlightRecorder, hBoxSaveAs);
        } else {
            vBoxOptions = new VBox(checkBoxEnvironment, checkBoxHeapDump, checkBoxThreadDump, hBoxSaveAs);
        }
        vBoxOptions.setSpacing(4.0);

        // Focus is requested later on the FX thread, so the request applies once the dialog's
        // controls are in a shown scene.
        Platform.runLater(this.checkBoxHeapDump::requestFocus);
        this.setResultConverter(buttonType -> {
            if(ButtonType.OK.equals(buttonType)){
                // A null selection means recording is off and becomes 0 minutes; the File is built
                // from whatever text the field holds.
                AnalysisEnum selectedItem = this.comboBoxFlightRecorder.getSelectionModel().getSelectedItem();
                return new AnalysisSetting(
                        this.checkBoxHeapDump.isSelected(),
                        this.checkBoxThreadDump.isSelected(),
                        selectedItem == null ? 0 : selectedItem.getFlightRecorderMinutes(),
                        new File(this.textFieldSaveAs.getText())
                );
            } else {
                // Cancelling or closing the dialog yields null, so callers must treat a null
                // result as no analysis.
                return null;
            }
        });
        this.getDialogPane().setContent(vBoxOptions);
        // Ties the dialog to the application's root window as its owner; the file chooser in
        // buttonSelectClicked uses this owner too.
        this.initOwner(RunwayUi.getRootWindow());
    }

    /**
     * Opens a save chooser limited to zip files and prefilled with the current field text; the
     * field is updated only when the user confirms, since a cancelled chooser returns null.
     */
    private void buttonSelectClicked(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Translator.translate("runway.ui.AnalysisDialog.SaveAs"));
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(Translator.translate("runway.ui.AnalysisDialog.ZipFiles") +" (*.zip)", "*.zip");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName(this.textFieldSaveAs.getText());
        File file = fileChooser.showSaveDialog(this.getOwner());
        if (file != null) {
            this.textFieldSaveAs.setText(file.getAbsolutePath());
        }
    }

    /**
     * Keeps the combo box in step with the checkbox. Checking it selects one minute as the default
     * and enables the box; unchecking it clears the selection and disables the box, which the
     * result converter reads as no recording.
     */
    private void flightRecorderOptionChanged() {
        if(this.checkBoxFlightRecorder.isSelected()){
            this.comboBoxFlightRecorder.getSelectionModel().select(AnalysisEnum.FLIGHT_RECORD_1M);
            this.comboBoxFlightRecorder.setDisable(false);
        } else {
            this.comboBoxFlightRecorder.getSelectionModel().clearSelection();
            this.comboBoxFlightRecorder.setDisable(true);
        }
    }


}
