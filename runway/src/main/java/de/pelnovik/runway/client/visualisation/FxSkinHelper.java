/*
 * Installs a skin on a control, but only while the control has no children, and never with a null
 * skin.
 */
package de.pelnovik.runway.client.visualisation;

import java.util.function.Function;

import javafx.scene.control.Control;
import javafx.scene.control.Skin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FxSkinHelper {

    private static final Logger LOGGER = LogManager.getLogger(FxSkinHelper.class);

    private FxSkinHelper() {
        // wird nicht gebraucht
    }

    public static <T extends Control> void setSkinSafe(T control,
                                                       Function<T, ? extends Skin<T>> skinProducer) {
        // A control that has any children is refused with a warning log and an
        // IllegalStateException. Callers must therefore run this before any skin has filled the
        // control.
        if (!control.getChildrenUnmodifiable().isEmpty()) {
            // already has children, that means the skin is already set!
            LOGGER.atWarn().log("Skins must be set in the initialize method only!");
            throw new IllegalStateException("Skins must be set in the initialize method only!");
        }
        // The producer gets the control because skins take it in their constructor, for example
        // FilterTextFieldSkin::new.
        Skin<T> newSkin = skinProducer.apply(control);
        if (newSkin == null) {
            throw new RuntimeException("Null skin was produced");
        }
        control.setSkin(newSkin);
    }
}
