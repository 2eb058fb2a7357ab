/*
 * Holds one key/value system property of an app and writes it as a self-closing XML element. Two
 * properties count as equal when their keys match, whatever their values are.
 */
package de.pelnovik.runway.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A java system property of a {@link RunwayApp}, given to the app as -Dkey=value.
 */
public class RunwayAppProperty implements IToXml, Serializable {

    public static final String TAG = "property";
    public static final String ATTRIBUTE_KEY = "key";
    public static final String ATTRIBUTE_VALUE = "value";

    /**
     * The key may be null, and then equals and hashCode treat all properties with a null key as
     * one.
     */
    protected String key;
    protected String value;

    public RunwayAppProperty() {
        // default constructor
    }

    public RunwayAppProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The setters return this so that they can be chained, e.g. new
     * RunwayAppProperty().setKey("mode").setValue("fast").
     */
    public RunwayAppProperty setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public RunwayAppProperty setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayAppProperty that = (RunwayAppProperty) o;
        // A property is identified by its key, so a merge keeps the value that is already there.
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        // Only the key is hashed, which matches equals, so a hash set keeps at most one property
        // per key.
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        // Key "mode" with value "fast" gives "mode=fast", and a null value prints as "null".
        return key + "=" + value;
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        // The six leading spaces indent the element under its enclosing list, and the helper
        // writes each attribute between the tag name and "/>".
        stringBuilder.append("      <").append(TAG);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_KEY, getKey());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_VALUE, getValue());
        stringBuilder.append("/>\n");
    }
}
