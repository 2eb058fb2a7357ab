/*
 * Holds two JavaFX helpers: one fades a node out over 1.5 seconds and then detaches it from its
 * parent pane, and one turns a color into a hex RGB string.
 */
package de.pelnovik.runway.client.helper;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class JavaFxHelper {
    public static void removeFadingOut(Node node) {
        //remove, if it is not already removed
        if (node.getParent() instanceof Pane) {
            ObservableList<Node> fadingOutContainer = ((Pane) node.getParent()).getChildren();
            if (fadingOutContainer.contains(node)) {
                FadeTransition transition = new FadeTransition(Duration.millis(1500), node);
                // Starting from the current opacity means a node that is already partly
                // transparent fades on from there instead of jumping back.
                transition.setFromValue(node.getOpacity());
                transition.setToValue(0);
                transition.setInterpolator(Interpolator.EASE_BOTH);
                // The parent's child list is captured before the animation, so the node is removed
                // from that same list once the fade ends.
                transition.setOnFinished(event -> fadingOutContainer.remove(node));
                transition.play();
            }
        }
    }

    public static String toRGBCode(Color color) {
        if (color == null) {
            return null;
        }
        // Alpha is dropped and each channel is cut down to an int, e.g. red 1.0, green 0.5, blue
        // 0.0 gives 255, 127, 0 and "#FF7F00".
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }
}
