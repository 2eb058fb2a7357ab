/*
 * Classifies JVM command-line options and maps synonymous spellings onto one canonical form. Each
 * constant pairs an option string with a JavaExecutableVmArgumentType, which decides how matches
 * compares an input, and may name another constant's option string as its equal. match scans the
 * constants in declaration order. getEqualArgument resolves and caches that equal on first use,
 * and reWriteWithEqualArgument swaps the leading option string for the equal one.
 */
package de.pelnovik.runway.model;

import java.util.Arrays;

public enum JavaExecutableVmArgument {

    // ------------------------
    // class path definitions
    CP("-cp", JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE),
    /**
     * Synonym of -cp. getEqualArgument resolves the third argument, so reWriteWithEqualArgument
     * turns "-classpath" into "-cp".
     */
    CLASSPATH("-classpath", JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE, "-cp"),
    CLASSPATH2("--classpath", JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE, "-cp"),

    // ------------------------
    // module path definitions
    P("-p", JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE),
    MODULEPATH("--module-path", JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE, "-p"),
    UPGRADE_MODULE_PATH("--upgrade-module-path", JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE),

    // ----------------------
    // miscellaneous options
    ENABLE_NATIVE_ACCESS("--enable-native-access", JavaExecutableVmArgumentType.PREFIX),
    ENABLE_PREVIEW("--enable-preview", JavaExecutableVmArgumentType.SIMPLE_ARGUMENT),

    // -----------------
    // java agent calls
    AGENTPATH("-agentpath", JavaExecutableVmArgumentType.PREFIX),
    /**
     * An explicit null equal argument behaves like the two-argument constructor, so this option is
     * never rewritten.
     */
    JAVAAGENT("-javaagent", JavaExecutableVmArgumentType.PREFIX, null),
    AGENTLIB("-agentlib", JavaExecutableVmArgumentType.PREFIX),
    SPLASH("-splash", JavaExecutableVmArgumentType.PREFIX),

    // ----------------------------------------------------------------------------------------------------
    // options to override modularization
    ADD_OPENS("--add-opens", JavaExecutableVmArgumentType.KEY_VALUE),
    ADD_EXPORTS("--add-exports", JavaExecutableVmArgumentType.KEY_VALUE),
    ADD_READS("--add-reads", JavaExecutableVmArgumentType.KEY_VALUE),
    ADD_MODULES("--add-modules", JavaExecutableVmArgumentType.KEY_VALUE),
    PATCH_MODULE("--patch-module", JavaExecutableVmArgumentType.KEY_VALUE);

    private final String argument;
    private final JavaExecutableVmArgumentType type;
    /**
     * Option string of the equal constant, kept as text and resolved lazily; null means the option
     * has no synonym.
     */
    private final String equalArgumentString;

    private JavaExecutableVmArgument equalArgument = null;
    /**
     * Set once getEqualArgument has run, so the scan over values() happens at most once per
     * constant, even when the result is null.
     */
    private boolean equalArgumentInitialized = false;

    JavaExecutableVmArgument(String argument, JavaExecutableVmArgumentType type) {
        this(argument, type, null);
    }

    JavaExecutableVmArgument(String argument, JavaExecutableVmArgumentType type, String equalArgument) {
        this.argument = argument;
        this.type = type;
        this.equalArgumentString = equalArgument;
    }

    /**
     * Trims the input, then compares it exactly for every type except PREFIX. PREFIX only requires
     * the input to start with the option string, e.g. "-javaagent:a.jar" matches JAVAAGENT.
     */
    public boolean matches(String argument) {
        if (argument == null) {
            return false;
        }

        argument = argument.trim();

        if (type == JavaExecutableVmArgumentType.SIMPLE_ARGUMENT) {
            return argument.equals(this.argument);
        }

        if (type == JavaExecutableVmArgumentType.KEY_VALUE) {
            return argument.equals(this.argument);
        }

        if (type == JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE) {
            return argument.equals(this.argument);
        }

        if (type == JavaExecutableVmArgumentType.PREFIX) {
            return argument.startsWith(this.argument);
        }

        throw new IllegalArgumentException("Not implemented for type " + type);
    }

    /**
     * Returns the first constant in declaration order that matches the input, e.g. "--module-path"
     * yields MODULEPATH, or null for null or unknown input.
     */
    public static JavaExecutableVmArgument match(String argument) {
        if (argument == null) {
            return null;
        }

        return Arrays.stream(JavaExecutableVmArgument.values())
            .filter(x -> x.matches(argument))
            .findFirst().orElse(null);
    }

    public String getArgument() {
        return argument;
    }

    public JavaExecutableVmArgumentType getType() {
        return type;
    }

    /**
     * Resolved here rather than in the constructor, because values() is not yet populated while
     * enum constants are being constructed. Throws IllegalArgumentException if no constant has the
     * named option string.
     */
    public JavaExecutableVmArgument getEqualArgument() {
        if (!this.equalArgumentInitialized && equalArgumentString != null) {
            this.equalArgument = Arrays.stream(JavaExecutableVmArgument.values())
                .filter(y -> y.argument.equals(this.equalArgumentString))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Could not find equalArgument '" + this.equalArgument + "'"));
        } else if (!this.equalArgumentInitialized) {
            this.equalArgument = null;
        }
        this.equalArgumentInitialized = true;

        return this.equalArgument;
    }

    /**
     * Replaces the leading option string with the equal constant's and keeps the rest, e.g.
     * "--module-path" minus its 13 characters leaves "", giving "-p". Expects the parameter to
     * start with this constant's own option string; without an equal argument the parameter is
     * returned unchanged.
     */
    public String reWriteWithEqualArgument(String currentParameter) {
        if (this.getEqualArgument() == null) {
            return currentParameter;
        } else {
            String argumentRemovedParameter = currentParameter.substring(this.argument.length());
            return this.getEqualArgument().getArgument() + argumentRemovedParameter;
        }
    }

}
