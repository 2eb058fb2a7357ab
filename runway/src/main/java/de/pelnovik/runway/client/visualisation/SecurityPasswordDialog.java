/*
 * Shows a modal prompt, owned by the root window, for a security password that is returned as a
 * char array. The supplier from createPasswordSupplier works from any thread. On the JavaFX
 * application thread it shows the dialog directly; on any other thread it queues the dialog with
 * Platform.runLater inside a FutureTask and blocks until the user answers. Cancelling or closing
 * the window yields null.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class SecurityPasswordDialog extends Dialog<char[]> {

    private SecurityPasswordDialog() {
        setTitle(Translator.translate("runway.ui.SecurityPasswordDialog.Title"));

        // Set the header text
        setHeaderText(Translator.translate("runway.ui.SecurityPasswordDialog.Header"));

        // Set the buttons
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Translate the buttons
        ((Button) getDialogPane().lookupButton(ButtonType.OK)).setText(Translator.translate("runway.ui.Button.OK"));
        ((Button) getDialogPane().lookupButton(ButtonType.CANCEL)).setText(Translator.translate("runway.ui.Button.Cancel"));

        // Create the password field and label
        HBox hbox = new HBox(10);
        hbox.setPadding(new Insets(20, 10, 20, 10));

        Label label = new Label(Translator.translate("runway.ui.SecurityPasswordDialog.Label"));
        PasswordField passwordField = new PasswordField();

        hbox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(passwordField, Priority.ALWAYS);
        hbox.getChildren().addAll(label, passwordField);

        getDialogPane().setContent(hbox);

        // Focus the password field when the dialog is shown
        Platform.runLater(passwordField::requestFocus);

        // Convert the result to a password when the OK button is clicked
        setResultConverter(buttonType -> {
            if (ButtonType.OK.equals(buttonType)) {

                // The text is copied out as a char array, and the field is then cleared so the
                // password does not stay in the control after the dialog closes.
                char[] chars = passwordField.getText().toCharArray();
                passwordField.setText("");
                return chars;
            }
            return null;
        });

        initOwner(RunwayUi.getRootWindow());
    }

    public static Supplier<char[]> createPasswordSupplier() {
        return () -> {
            // On the FX thread the dialog must be shown directly, because waiting there on a task
            // queued to that same thread would never complete.
            if(Platform.isFxApplicationThread()) {
                return promptForPassword();
            } else {
                FutureTask<char[]> task = new FutureTask<>(SecurityPasswordDialog::promptForPassword);
                Platform.runLater(task);
                try {
                    // Blocks the caller until the dialog closes; interruption, or a failure inside
                    // the dialog, is rethrown unchecked.
                    return task.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RunwayRuntimeException("Could not request security password successfully", e);
                }
            }
        };

    }

    private static char[] promptForPassword() {
        // showAndWait runs a nested event loop, so this returns only after the user closes the
        // dialog.
        return new SecurityPasswordDialog().showAndWait().orElse(null);
    }
}
