/*
 * Resolves text keys against a resource bundle for the display locale, falling back to the English
 * bundle and then to the key itself. A static initializer loads the bundle from the settings
 * locale and reloads it on every locale change, then resets each property handed out by
 * bindStringProperty, so bound texts follow the switch without rebinding.
 */
package de.pelnovik.runway.client;

import de.pelnovik.runway.client.manager.RunwaySettingsManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Translator {
    private static final String RESOURCEBUNDLEPATH = "de/pelnovik/runway/client/runway";
    private static final ResourceBundle defaultResourceBundle =
            ResourceBundle.getBundle(RESOURCEBUNDLEPATH, Locale.ENGLISH);
    private static ResourceBundle resourceBundle = null;
    private static HashMap<String, StringProperty> translationIndex = new HashMap<>();

    static {setResourceBundleForLocale(RunwaySettingsManager.INSTANCE.getDisplayLocale());
        RunwaySettingsManager.INSTANCE.displayLocaleProperty().addListener((obs, oldv, newv)-> setResourceBundleForLocale(newv));
    }

    private Translator() {}

    private static void setResourceBundleForLocale(Locale locale) {
        try {
        resourceBundle = ResourceBundle.getBundle(RESOURCEBUNDLEPATH, locale);
        } catch (Exception e) {
            System.err.println("Could not initialize resource bundle " + RESOURCEBUNDLEPATH);
            e.printStackTrace();
        }
        // refresh all bound translations for the new locale
        for (var translationEntry : translationIndex.entrySet()) {
            // This also runs after a failed load, so bound texts are re-read from whichever bundle
            // was kept.
            translationEntry.getValue().set(translate(translationEntry.getKey()));
        }

    }

    public static String translate(String key) {
        try {
            String returnValue = resourceBundle.getString(key);
            // Blank entries count as missing, so the English value is used instead.
            if (!returnValue.trim().equals("")) return returnValue;
        } catch (Exception ignored) {}
        try {
            return defaultResourceBundle.getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public static String translate(String key, Object... parameters) {
        return MessageFormat.format(translate(key), parameters);
    }

    public static void bindStringProperty(StringProperty stringProperty, String key) {
        // There is one shared property per key, so every property bound to the same key follows
        // the same locale updates.
        StringProperty translationProperty = translationIndex.computeIfAbsent(key, x-> new SimpleStringProperty(translate(key)));
        stringProperty.bind(translationProperty);
    }
}
