/*
 * Builds a window-modal dialog for editing an app's key/value properties and its background and
 * text colors. The constructor fills a map with one line per property template, each starting with
 * an empty value. It then overlays the app's stored values, adding lines for keys that have no
 * template, and renders one text field per entry. Each text field is bound both ways to its line's
 * value, so edits go straight into the map that getProperties returns. The "New" button asks for a
 * key and appends a line for it. The two colors live in properties bound to color pickers and are
 * read back as strings through the getters.
 */
package de.pelnovik.runway.client.propertyeditor;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.JavaFxHelper;
import de.pelnovik.runway.client.visualisation.ButtonHelper;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppProperty;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertyEditorDialog extends Dialog<ButtonType> {
    private static final Logger LOGGER = LogManager.getLogger(PropertyEditorDialog.class);

    /**
     * These are public so a caller can compare the dialog's result with them and decide whether to
     * store the edits.
     */
    public final ButtonType buttonTypeSave = new ButtonType(Translator.translate("runway.ui.Button.Save"), ButtonBar.ButtonData.OK_DONE);
    public final ButtonType buttonTypeCancel = new ButtonType(Translator.translate("runway.ui.Button.Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

    private final HBox hBoxAllColors = new HBox();
    /**
     * The color row is the container's first child, so the color pickers stay above every property
     * line, including lines added later.
     */
    private final VBox propertyControlContainer = new VBox(hBoxAllColors);

    private final Map<String, PropertyModelLine> properties;
    private final ObjectProperty<Color> backgroundColor = new SimpleObjectProperty<>();
    private final ObjectProperty<Color> textColor = new SimpleObjectProperty<>();

    public PropertyEditorDialog(final RunwayApp runwayApp) {

        // Collectors.toMap throws IllegalStateException if two templates share a key. It also
        // promises no order, so the lines need not appear in template order.
        properties = runwayApp.getPropertyTemplates().stream()
                .map(x -> new PropertyModelLine(x.getKey(), "", x.getPropertyDescriptions()))
                .collect(Collectors.toMap(PropertyModelLine::getKey, x -> x));

        initStyle(StageStyle.DECORATED);
        initOwner(RunwayUi.getRootWindow());
        initModality(Modality.WINDOW_MODAL);

        final ScrollPane scrollPane = new ScrollPane(propertyControlContainer);
        scrollPane.setPrefWidth(370);
        scrollPane.setPrefHeight(400);
        scrollPane.setFitToWidth(true);

        createColorBoxes(runwayApp);
        getDialogPane().setContent(scrollPane);
        setTitle(Translator.translate("runway.ui.menu.SetOptions"));
        setHeaderText(Translator.translate("runway.msg.Property_Editor_Description", runwayApp.displayNameOrBaseUrl()));

        final ButtonType buttonTypeNew = new ButtonType(Translator.translate("runway.ui.Button.New"), ButtonBar.ButtonData.OTHER);
        getDialogPane().getButtonTypes().add(buttonTypeNew);
        getDialogPane().getButtonTypes().add(buttonTypeSave);
        getDialogPane().getButtonTypes().add(buttonTypeCancel);

        final Button buttonNew = (Button) getDialogPane().lookupButton(buttonTypeNew);

        ButtonHelper.decorateDialogButton(this, buttonTypeNew, "add", "runway.ui.Button.New");
        // Consuming the action in a filter keeps this button from closing the dialog the way
        // dialog buttons normally do. runLater then opens the nested key prompt after the current
        // event has been handled.
        buttonNew.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            Platform.runLater(() -> {
                final TextInputDialog textInputDialog = new TextInputDialog("");
                textInputDialog.setHeaderText(Translator.translate("runway.msg.Please_enter_property_key"));
                textInputDialog.setTitle(Translator.translate("runway.ui.title.New_key"));

                ButtonHelper.decorateDialogButton(textInputDialog, ButtonType.OK, "yes", "runway.ui.Button.OK");
                ButtonHelper.decorateDialogButton(textInputDialog, ButtonType.CANCEL, "no", "runway.ui.Button.Cancel");

                textInputDialog.initModality(Modality.WINDOW_MODAL);
                textInputDialog.getDialogPane().setGraphic(null);
                textInputDialog.initStyle(StageStyle.DECORATED);
                textInputDialog.initOwner(getDialogPane().getScene().getWindow());

                // Cancel or closing the prompt gives an empty Optional, which becomes "" and leads
                // to the early return below.
                final String newKey = textInputDialog.showAndWait().orElse("");

                if (StringHelper.isEmpty(newKey)) {
                    return;
                }
                // A key that is already present is ignored without any message, so a key can never
                // appear twice.
                if (!properties.containsKey(newKey)) {
                    // A key entered by hand has no template, so it gets a null description and its
                    // line shows only the key and the text field.
                    final PropertyModelLine propertyModelLine = new PropertyModelLine(newKey, "", null);
                    properties.put(newKey, propertyModelLine);
                    addTextLine(propertyModelLine, true);
                }
            });
        });

        ButtonHelper.decorateDialogButton(this, buttonTypeSave, "save", "runway.ui.Button.Save");
        ButtonHelper.decorateDialogButton(this, buttonTypeCancel, "no", "runway.ui.Button.Cancel");

        // This runs before any text field exists, so each field starts with the stored value. A
        // stored key without a template gets a line of its own.
        for (final RunwayAppProperty property : runwayApp.getProperties()) {
            final PropertyModelLine propertyModelLine = properties.computeIfAbsent(property.getKey(), curKey -> new PropertyModelLine(curKey, "", null));
            propertyModelLine.setValue(property.getValue());
        }

        propertyControlContainer.setSpacing(10);
        // Only the first line rendered requests focus; every later line is added with setFocus
        // false.
        boolean isFirst = true;

        for (final Map.Entry<String, PropertyModelLine> curProperty : properties.entrySet()) {
            addTextLine(curProperty.getValue(), isFirst);
            isFirst = false;
        }
    }

    private void createColorBoxes(RunwayApp runwayApp) {
        // A missing or unparsable color falls back to white for the background and black for the
        // text.
        backgroundColor.set(parseColor(runwayApp.getBackgroundColor(), Color.WHITE));
        textColor.set(parseColor(runwayApp.getTextColor(), Color.BLACK));

        hBoxAllColors.setSpacing(10);

        final Label labelBackgroundColor = new Label(Translator.translate("runway.ui.Properties.backgroundColor"));
        labelBackgroundColor.getStyleClass().add("property-key");

        ColorPicker colorPickerBackgroundColor = new ColorPicker();
        colorPickerBackgroundColor.setPrefWidth(200);
        colorPickerBackgroundColor.setMaxWidth(2000);
        // The two-way binding keeps the picker and backgroundColor in step, so
        // getBackgroundColorString returns whatever the user picked.
        colorPickerBackgroundColor.valueProperty().bindBidirectional(backgroundColor);

        VBox tmpBox;
        tmpBox = new VBox(labelBackgroundColor, colorPickerBackgroundColor);
        tmpBox.getStyleClass().add("property-container");
        HBox.setHgrow(tmpBox, Priority.ALWAYS);
        hBoxAllColors.getChildren().add(tmpBox);

        final Label labelTextColor = new Label(Translator.translate("runway.ui.Properties.textColor"));
        labelTextColor.getStyleClass().add("property-key");

        ColorPicker colorPickerTextColor = new ColorPicker();
        colorPickerTextColor.setPrefWidth(200);
        colorPickerTextColor.setMaxWidth(2000);
        colorPickerTextColor.valueProperty().bindBidirectional(textColor);

        tmpBox = new VBox(labelTextColor, colorPickerTextColor);
        HBox.setHgrow(tmpBox, Priority.ALWAYS);
        tmpBox.getStyleClass().add("property-container");
        hBoxAllColors.getChildren().add(tmpBox);
    }

    /**
     * Returns the parsed color, or defaultColor if the input is empty or cannot be parsed. For
     * example, "#ff0000" gives red. For "notacolor", Color.web throws, a warning is logged, and
     * the default is returned.
     */
    private static Color parseColor(String color, final Color defaultColor) {
        Color colorAsObject = null;
        if (!StringHelper.isEmpty(color)) {
            try {
                colorAsObject = Color.web(color);
            } catch (final Exception e) {
                LOGGER.atWarn().log("Could not parse background color '{}'", color);
            }
        }
        return colorAsObject == null ? defaultColor : colorAsObject;
    }

    /**
     * Builds a block with the key label, an optional wrapping description and a value field, and
     * appends it below the existing blocks.
     */
    private void addTextLine(final PropertyModelLine propertyModelLine, final boolean setFocus) {
        final Label labelKey = new Label(propertyModelLine.getKey());
        labelKey.getStyleClass().add("property-key");

        VBox vBoxContainer;
        vBoxContainer = new VBox(labelKey);
        vBoxContainer.getStyleClass().add("property-container");
        final String tmpDescription = propertyModelLine.getDescription();
        if (!StringHelper.isEmpty(tmpDescription)) {
            final Label labelDescription = new Label(tmpDescription);
            labelDescription.setWrapText(true);
            labelDescription.getStyleClass().add("property-description");
            vBoxContainer.getChildren().add(labelDescription);
        }

        final TextField textFieldValue = new TextField();
        vBoxContainer.getChildren().add(textFieldValue);
        textFieldValue.getStyleClass().add("property-value");

        // Using the key as the node id lets the field be found later with a lookup by that key.
        textFieldValue.setId(propertyModelLine.getKey());
        // With the two-way binding, the field first shows the line's current value, and every
        // keystroke writes back into the model line.
        textFieldValue.textProperty().bindBidirectional(propertyModelLine.value);
        propertyControlContainer.getChildren().add(vBoxContainer);
        if (setFocus) {
            // The focus request is deferred so it runs once the new field has been laid out in the
            // scene.
            Platform.runLater(textFieldValue::requestFocus);
        }
    }

    /**
     * Returns the dialog's own map, including keys added through "New", even those whose value was
     * left empty.
     */
    public Map<String, PropertyModelLine> getProperties() {
        return properties;
    }

    /**
     * Reflects the picker's current value, which is the parsed stored color or the default if the
     * user changed nothing.
     */
    public String getBackgroundColorString() {
        return JavaFxHelper.toRGBCode(backgroundColor.get());
    }

    public String getTextColorString() {
        return JavaFxHelper.toRGBCode(textColor.get());
    }
}
