/*
 * Shows a modal login prompt, owned by the root window, that collects a username and password
 * prefilled from given defaults and returns them as a UsernamePassword. The static factory returns
 * a function that can be called from a worker thread. The function wraps the dialog in a
 * FutureTask, queues it on the JavaFX application thread with Platform.runLater, and blocks on get
 * until the user confirms or cancels. Cancelling or closing the window yields null instead of
 * credentials.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.remoting.UsernamePassword;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.util.concurrent.FutureTask;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class LoginDialog extends Dialog<UsernamePassword> {

    /**
     * Builds the whole dialog; defaultValues must be non-null, because both of its fields are read
     * straight into the inputs.
     */
    private LoginDialog(UsernamePassword defaultValues) {
        setTitle(Translator.translate("runway.ui.Question.PleaseLogin"));
        setHeaderText(Translator.translate("runway.ui.Question.PleaseLogin"));

        ButtonType loginButtonType = new ButtonType("Login", ButtonBar.ButtonData.OK_DONE); // this is visually not translated
        getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);
        ((Button) getDialogPane().lookupButton(ButtonType.CANCEL)).setText(Translator.translate("runway.ui.Button.Cancel"));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField username = new TextField();
        username.setText(defaultValues.getUsername());
        PasswordField password = new PasswordField();
        password.setText(defaultValues.getPassword());
        grid.add(new Label(Translator.translate("runway.ui.LoginDialog.Username")), 0, 0);
        grid.add(username, 1, 0);
        grid.add(new Label(Translator.translate("runway.ui.LoginDialog.Password")), 0, 1);
        grid.add(password, 1, 1);

        Node loginButton = getDialogPane().lookupButton(loginButtonType);
        // The starting disabled state has to be set here, because the listener below fires only on
        // later edits; a blank or whitespace-only prefilled username starts with Login disabled.
        loginButton.setDisable(username.getText().isBlank());

        username.textProperty().addListener((observable, oldValue, newValue) ->
                loginButton.setDisable(newValue.isBlank())
        );

        getDialogPane().setContent(grid);

        // Deferred with runLater so the focus request runs after construction, once the dialog is
        // being shown.
        Platform.runLater(username::requestFocus);

        // Only the Login button produces credentials, read from the fields when the dialog closes;
        // Cancel or closing the window gives null, which showAndWait turns into an empty Optional.
        setResultConverter(dialogButton -> {
            if (loginButtonType.equals(dialogButton)) {
                UsernamePassword  returnValue = new  UsernamePassword();
                returnValue.setUsername(username.getText());
                returnValue.setPassword(password.getText());
                return returnValue;
            }
            return null;
        });

        initOwner(RunwayUi.getRootWindow());

    }

    // returns a function that prompts for credentials, prefilled with the given default values
    public static Function<UsernamePassword, UsernamePassword> createLoginPasswordSupplier() {
        return (defaultValue)->{
            FutureTask<UsernamePassword> task = new FutureTask<>(()-> promptForUsernamePassword(defaultValue));
            Platform.runLater(task);
            try {
                // Blocks the calling thread until the dialog closes; any failure, including
                // interruption, is rethrown unchecked with the cause attached.
                return task.get();
            } catch (Exception e) {
                throw new RunwayRuntimeException("Could not resolve credentials.",e);
            }
        };
    }

    private static UsernamePassword promptForUsernamePassword(UsernamePassword defaultValue) {
        return new LoginDialog(defaultValue).showAndWait().orElse(null);
    }
}
