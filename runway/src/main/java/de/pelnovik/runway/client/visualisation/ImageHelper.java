/*
 * Loads a 24-pixel PNG icon named after the given base name from resources next to the Runway
 * class and wraps it in an ImageView, returning null for an empty name or any load error.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Runway;
import de.pelnovik.runway.helper.StringHelper;

import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.logging.log4j.LogManager;

public class ImageHelper {
    private ImageHelper() {
        // no instantiation
    }

    public static ImageView createImageView(String name) {
        if (StringHelper.isEmpty(name)) {
            return null;
        }
        // "-24.png" is appended to the name, and the path resolves relative to Runway's package
        // unless it starts with "/".
        try (InputStream isImage = Runway.class.getResourceAsStream(name + "-24.png")) {
            Image tmpImage = new Image(isImage);
            return new ImageView(tmpImage);
        } catch (Exception e) {
            LogManager.getLogger(StarterAppPane.class).error("Could not load image " + name, e);
        }
        return null;
    }
}
