/*
 * Wraps one VM parameter string of an app, normalizing synonymous options on assignment and
 * writing itself as an XML element. setValue classifies the string with
 * JavaExecutableVmArgument.match. When the option has an equal argument, it stores the rewritten
 * form and the canonical constant, so equality and hashing only see the canonical text.
 */
package de.pelnovik.runway.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds a vm parameter for a {@link RunwayApp}.
 */
public class RunwayAppParameter implements IToXml, Serializable {

    public static final String TAG = "parameter";

    public static final String ATTRIBUTE_VALUE = "value";

    protected String value;
    /**
     * Constant matched by the last non-null setValue. After a rewrite it is the canonical constant
     * rather than the one matched; it is null for unknown options.
     */
    private JavaExecutableVmArgument argument;

    public RunwayAppParameter() {
        // default constructor
    }

    public RunwayAppParameter(String value) {
        this.setValue(value);
    }

    public String getValue() {
        return value;
    }

    /**
     * Final because the constructor calls it, so subclasses cannot change how values are stored
     * during construction. Example: "--classpath" is stored as "-cp" with argument CP.
     */
    public final void setValue(String value) {
        if (value == null) {
            this.value = null;
            return;
        }

        this.argument = JavaExecutableVmArgument.match(value);
        if (argument == null || argument.getEqualArgument() == null) {
            this.value = value;
        } else {
            this.value = argument.reWriteWithEqualArgument(value);
            this.argument = argument.getEqualArgument();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RunwayAppParameter that = (RunwayAppParameter) o;
        // Only value is compared, since argument is derived from it, so parameters set from
        // "-classpath" and "-cp" are equal.
        return Objects.equals(value, that.value);
    }

    public JavaExecutableVmArgument getArgument() {
        return argument;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        // Emits a self-closing, indented element; RunwayAppSerializationHelper writes the value
        // attribute.
        stringBuilder.append("      <").append(TAG);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_VALUE, getValue());
        stringBuilder.append("/>\n");
    }

}
