/*
 * Holds a property key with its descriptions per language and writes them as an XML element with
 * one child per description. As with RunwayAppProperty, equality and hashing use the key alone, so
 * templates with the same key but different descriptions are equal.
 */
package de.pelnovik.runway.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A java system property that the user may set for a {@link RunwayApp}, with its descriptions per
 * language.
 */
public class RunwayAppPropertyTemplate implements IToXml, Serializable {

    public static final String TAG = "property-template";
    public static final String ATTRIBUTE_KEY = "key";

    protected String key;
    /**
     * The list is final and the getter returns this same list, so callers add descriptions by
     * changing it in place.
     */
    private final ArrayList<RunwayAppPropertyDescription> propertyDescriptions = new ArrayList<>();

    public RunwayAppPropertyTemplate() {
        // default constructor
    }

    public String getKey() {
        return key;
    }

    public RunwayAppPropertyTemplate setKey(String key) {
        this.key = key;
        return this;
    }

    public List<RunwayAppPropertyDescription> getPropertyDescriptions() {
        return propertyDescriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayAppPropertyTemplate that = (RunwayAppPropertyTemplate) o;
        // Descriptions play no part here, so two templates with key "color" are equal even if one
        // has no descriptions.
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        stringBuilder.append("      <").append(TAG);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_KEY, getKey());
        stringBuilder.append(">\n");
        // Descriptions are written in list order between the opening and closing tags, and an
        // empty list gives an element with no children.
        getPropertyDescriptions().forEach(x -> x.toXmlString(stringBuilder));
        stringBuilder.append("      </").append(TAG).append(">\n");
    }
}
