/*
 * Builds a modal dialog with an empty title and the message as header text, adds a single OK
 * button labelled through the translator, attaches it to the application's root window and blocks
 * until it closes.
 */
package de.pelnovik.runway.client.helper;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class Dialogs {

    public static void inform(String message) {
        Dialog<Object> informationDialog = new Dialog<>();

        informationDialog.setTitle("");
        informationDialog.setHeaderText(message);

        informationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        ((Button) informationDialog.getDialogPane().lookupButton(ButtonType.OK)).setText(Translator.translate("runway.ui.Button.OK"));

        // The owner is set before showing, so the dialog belongs to the root window while it
        // waits.
        informationDialog.initOwner(RunwayUi.getRootWindow());
        informationDialog.showAndWait();
    }
}
