/*
 * Static helpers that put an icon and a translated caption on JavaFX buttons, including buttons
 * found in a dialog's pane by their ButtonType, and that wrap mouse handlers so only plain single
 * primary clicks reach them.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.helper.StringHelper;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public final class ButtonHelper {
    private ButtonHelper(){
        // no instantiation
    }

    public static void decorateDialogButton(Dialog<?> dialog, ButtonType buttonType, String image, String textResourceString) {
        // Resolves the dialog's own button for the type and hands it to the Button overload, so
        // dialog and plain buttons are decorated the same way.
        decorateDialogButton(ButtonHelper.lookupDialogButton(dialog, buttonType), image, textResourceString);
    }

    public static Button lookupDialogButton(Dialog<?> dialog, ButtonType buttonType) {
        // lookupButton returns a Node, hence the cast; it yields null when the pane has no button
        // for that type.
        return (Button) dialog.getDialogPane().lookupButton(buttonType);
    }

    public static void decorateDialogButton(Button button, String image, String textResourceString) {
        // createImageView returns null for an empty name or a failed load, so the graphic is then
        // cleared.
        button.setGraphic(ImageHelper.createImageView(image));
        // With an empty resource key the button keeps the text it already has.
        if(!StringHelper.isEmpty(textResourceString)) {
            button.setText(Translator.translate(textResourceString));
        }
    }

    public static void decorateSimpleButton(Button button, String image, String textResourceString) {
        // This style class is what sets it apart from decorateDialogButton; the style list accepts
        // duplicates, so decorating the same button twice adds the class twice.
        button.getStyleClass().add("app-start-button");
        button.setGraphic(ImageHelper.createImageView(image));
        if(!StringHelper.isEmpty(textResourceString)) {
            button.setText(Translator.translate(textResourceString));
        }
    }

    /**
     * Only single clicks of the primary button pass; other events are dropped, not passed on. A
     * null event is ignored.
     */
    public static <T extends MouseEvent> EventHandler<T> filterOnlyRightClick(EventHandler<T> eventHandler) {
        return event -> {
            // pass on single primary button clicks that are not popup triggers
            if (event != null && event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY && !event.isPopupTrigger()) {
                eventHandler.handle(event);
            }
        };
    }
}
