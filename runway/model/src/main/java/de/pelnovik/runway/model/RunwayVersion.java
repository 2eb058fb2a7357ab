/*
 * Parses a version string into a list of integers that decides ordering and equality. The
 * constructor forces a single leading "V", splits on dots, strips the "V" and any dash suffix from
 * each piece, and expands pieces like "2023R4" into two numbers. compareTo, equals and hashCode
 * all work only on that list, so the stored text and build timestamp never affect comparison.
 */
package de.pelnovik.runway.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RunwayVersion implements Comparable<RunwayVersion> {
    private static final Pattern PELNOVIK_MAIN_RELEASE_PATTERN = Pattern.compile("(?<main>[0-9]{4})R(?<hotfix>[0-9]+)");
    private final String asString;
    private final String buildTimestamp;
    private final List<Integer> components;

    public RunwayVersion(String asString) {
        this(asString, null);
    }

    public RunwayVersion(String asString, String buildTimestamp) {
        // Whatever the input's case of the leading v, the stored text starts with "V": "v2.5" and
        // "2.5" both become "V2.5".
        this.asString = "V" + (Character.toUpperCase(asString.charAt(0)) == 'V' ? asString.substring(1) : asString);
        this.buildTimestamp = buildTimestamp;

        String[] split = this.asString.split("\\.");
        // Example: "V2023R4.1-SNAPSHOT" splits into "V2023R4" and "1-SNAPSHOT", which become
        // "2023R4" and "1", and the pattern expands the first, giving [2023, 4, 1].
        this.components = Arrays.stream(split)
                .map(c -> c.startsWith("V") ? c.substring(1) : c)
                .map(c -> c.contains("-") ? c.substring(0, c.indexOf('-')) : c)
                .flatMap(c -> {
                    Matcher matcher = PELNOVIK_MAIN_RELEASE_PATTERN.matcher(c);
                    return matcher.matches() ? Stream.of(matcher.group("main"), matcher.group("hotfix")) : Stream.of(c);
                })
                .map(c -> {
                    try {
                        return Integer.valueOf(c);
                    } catch (NumberFormatException e) {
                        // Any piece left non-numeric, such as "rc1", lands here; the message
                        // quotes the constructor argument, not the normalized field.
                        throw new RunwayRuntimeException("Cannot evaluate version string '" + asString +
                                "', please consider updating PELNOVIK Runway");
                    }
                })
                .collect(Collectors.toUnmodifiableList());
    }

    public String getAsString() {
        return asString;
    }

    public List<Integer> getComponents() {
        return components;
    }

    public String getBuildTimestamp() {
        return buildTimestamp;
    }

    @Override
    public int compareTo(RunwayVersion that) {
        // Pairs are compared up to the shorter list's length; when all match, the longer list is
        // greater, so V1.2 sorts before V1.2.0.
        int maxIdx = Math.min(this.components.size(), that.components.size());
        for (int idx = 0; idx < maxIdx; idx++) {
            int idxCompare = this.components.get(idx).compareTo(that.components.get(idx));
            if (idxCompare != 0) {
                return idxCompare;
            }
        }
        return this.components.size() - that.components.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayVersion that = (RunwayVersion) o;
        // Components alone decide equality, so "V1.0-beta" equals "1.0" and compareTo returns zero
        // exactly when this does.
        return Objects.equals(this.getComponents(), that.getComponents());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getComponents());
    }
}
