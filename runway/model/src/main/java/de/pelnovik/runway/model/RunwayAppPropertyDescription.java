/*
 * Holds one description text for a property together with its language code. Equality and hashing
 * use only the language, so a hash set keeps at most one description per language. toXmlString
 * writes the language as an attribute and wraps the text in a CDATA section.
 */
package de.pelnovik.runway.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A language dependent description of a java property.
 */
@SuppressWarnings({"JavaDoc", "InconsistentCapitalization"})
public class RunwayAppPropertyDescription implements IToXml, Serializable {

    public static final String TAG = "description";
    public static final String ATTRIBUTE_LANG = "lang";
    public static final String ATTRIBUTE_DESCRIPTION = "description";
    protected String lang;
    protected String description;

    public RunwayAppPropertyDescription() {
    }

    // This constructor stores lang exactly as given, while setLang lowercases it. For example, new
    // RunwayAppPropertyDescription("DE", "x") is not equal to one built with setLang("DE"), which
    // holds "de".
    public RunwayAppPropertyDescription(String lang, String description) {
        this.lang = lang;
        this.description = description;
    }

    /**
     * Language code of this description; the setter stores it in lower case.
     */
    public String getLang() {
        return lang;
    }


    public RunwayAppPropertyDescription setLang(String lang) {
        // String.toLowerCase() with no argument follows the JVM's default locale. A null language
        // stays null.
        this.lang = (lang == null) ? null : lang.toLowerCase(); // Case doesn't matter here
        return this;
    }

    /**
     * A detailed description about the java property.
     */
    public String getDescription() {
        return description;
    }

    public RunwayAppPropertyDescription setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayAppPropertyDescription that = (RunwayAppPropertyDescription) o;
        // The description text is ignored, so two entries with the same language but different
        // texts are equal.
        return Objects.equals(lang, that.lang);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lang);
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        stringBuilder.append("      <").append(TAG);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_LANG, getLang());
        // Inside CDATA, characters such as < and & need no escaping. A null description is written
        // as empty content.
        stringBuilder.append("><![CDATA[");
        stringBuilder.append((getDescription() == null) ? "" : getDescription());
        stringBuilder.append("]]></").append(TAG).append(">\n");
    }
}
