/*
 * Lists the operating systems a remote file reference can name; renaming a constant changes the
 * signing ids built from it.
 */
package de.pelnovik.runway.model;

public enum OperatingSystemEnum {
    windows,
    unix,
    macos;
}
