/*
 * Gives subclasses a full-size, transparent vertical container whose child is a scroll pane
 * wrapping paneContainer. Content placed in paneContainer stretches to the available width, is
 * spaced and padded by 5 px, and scrolls vertically.
 */
package de.pelnovik.runway.client.visualisation;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AbstractMainViewContentPane extends VBox {

    /**
     * Holds the scrollable content; it is package-visible so that subclasses in this package can
     * fill it.
     */
    final VBox paneContainer = new VBox();
    final ScrollPane scrollPane = new ScrollPane();

    public AbstractMainViewContentPane() {
        /*
         * Mainpane
         */

        getStyleClass().add("mainview-container");
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
        setBackground(Background.EMPTY);

        /*
         * scrollPane auf paneContainer -> tasks
         */
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        // Fitting the content to the viewport width, together with the disabled horizontal bar,
        // makes entries take the visible width instead of scrolling sideways.
        scrollPane.setFitToWidth(true);
        // The vertical bar is always shown, so the viewport width stays the same when the content
        // grows past the visible height.
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setContent(paneContainer);

        paneContainer.setBackground(Background.EMPTY);
        paneContainer.setSpacing(5.0);
        paneContainer.setPadding(new Insets(5.0));
        paneContainer.setFillWidth(true);

        getChildren().add(scrollPane);
    }
}
