/*
 * Holds one entry of the property editor: a required key, an observable string value and an
 * optional list of localized descriptions. getDescription picks the text for the display locale
 * from the settings manager. Equality and hashing use only the key, so lines with the same key but
 * different values count as equal.
 */
package de.pelnovik.runway.client.propertyeditor;

import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.model.RunwayAppPropertyDescription;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Property model for property editor dialog
 */
public class PropertyModelLine {
    /**
     * Public JavaFX property so the dialog can bind to it; getValue and setValue read and write
     * the same property.
     */
    public final StringProperty value = new SimpleStringProperty();
    private final String key;
    private final List<RunwayAppPropertyDescription> descriptions;

    public PropertyModelLine(String key, String value, List<RunwayAppPropertyDescription> descriptions) {
        // The key must be non-null because equals and hashCode rely on it; descriptions may be
        // null, which gives an empty description.
        Objects.requireNonNull(key);
        this.value.setValue(value);
        this.key = key;
        this.descriptions = descriptions;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value.get();
    }

    public void setValue(String value) {
        this.value.set(value);
    }

    /**
     * Property description to be displayed
     * @return description text in the current locale
     */
    public String getDescription() {
        if((descriptions != null) && (!descriptions.isEmpty())) {
            final String curLocale = RunwaySettingsManager.INSTANCE.getDisplayLocaleOrDefault();
            RunwayAppPropertyDescription returnValue = descriptions.stream().filter(x -> curLocale.equals(x.getLang())).findFirst().orElse(null);
            // Fallback order is current locale, then English, then the first entry; for locale
            // "de" with descriptions [fr, en] this returns the en text, and with [fr] alone it
            // returns fr.
            if (returnValue == null) {
                if (!"en".equals(curLocale)) {
                    returnValue = descriptions.stream().filter(x -> "en".equals(x.getLang())).findFirst().orElse(null);
                }
            }
            if ((returnValue == null) && !descriptions.isEmpty()) {
                returnValue = descriptions.get(0);
            }
            if (returnValue == null) {
                return "";
            }
            // A matched entry without text still yields an empty string, never null.
            if (returnValue.getDescription() == null) {
                return "";
            }
            return returnValue.getDescription();
        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyModelLine that = (PropertyModelLine) o;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
