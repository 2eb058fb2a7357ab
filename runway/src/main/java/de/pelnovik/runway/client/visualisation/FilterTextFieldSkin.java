/*
 * Extends the standard text field skin with a label holding a 16 px search icon, placed at the
 * right edge after the normal text layout. The label is returned by getLabelFilterIndicator, so
 * callers can change its text or graphic.
 */
package de.pelnovik.runway.client.visualisation;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.image.ImageView;

public class FilterTextFieldSkin extends TextFieldSkin {

    private final Label labelFilterIndicator = new Label();

    public FilterTextFieldSkin(TextField control) {
        super(control);
        getChildren().add(labelFilterIndicator);
        labelFilterIndicator.setContentDisplay(ContentDisplay.LEFT);
        ImageView icon = ImageHelper.createImageView("search");
        // If ImageHelper returns no image view, the label stays without a graphic.
        if (icon != null) {
            icon.setFitWidth(16.0);
            icon.setFitHeight(16.0);
            labelFilterIndicator.setGraphic(icon);
        }
    }

    @Override
    protected void layoutChildren(final double x, final double y,
                                  final double w, final double h) {
        // The standard layout runs first, so the indicator is placed over an already laid-out text
        // area.
        super.layoutChildren(x, y, w, h);

        // The height including the insets is used as the height hint when asking the label for its
        // preferred width.
        final double fullHeight = h + snappedTopInset() + snappedBottomInset();

        /* Adjust right view */
        final double rightWidth = snapSizeX(labelFilterIndicator.prefWidth(fullHeight));
        // The label starts its width before the right edge, shifted 7 px to the right. With w =
        // 200 and a 20 px label, rightStartX is 200 - 20 + 7 = 187.
        final double rightStartX = w - rightWidth + 7;
        layoutInArea(labelFilterIndicator, rightStartX,
                snappedTopInset(), rightWidth, h - snappedTopInset(),
                0.0, HPos.RIGHT, VPos.TOP);
    }

    public Label getLabelFilterIndicator() {
        return labelFilterIndicator;
    }
}
