/*
 * Sorting orders for the application list, converted to and from their constant names, with NAME
 * as the fallback whenever the input is null or matches no constant.
 */
package de.pelnovik.runway.client.manager;

import java.util.Arrays;

public enum ApplicationSortingEnum {
    NAME,
    LAST_START,
    INSTALLATION_TIME;

    public static String toString(ApplicationSortingEnum sorting) {
        if (sorting == null) {
            return NAME.name();
        }
        return sorting.name();
    }

    public static ApplicationSortingEnum toEnum(String string) {
        if (string == null) {
            return NAME;
        }
        // Trimming and upper-casing lets input such as " last_start " resolve to LAST_START;
        // anything else falls through to NAME.
        String stringToFind = string.trim().toUpperCase();
        return Arrays.stream(ApplicationSortingEnum.values()).filter(x -> x.name().equals(stringToFind)).findFirst().orElse(NAME);
    }
}
