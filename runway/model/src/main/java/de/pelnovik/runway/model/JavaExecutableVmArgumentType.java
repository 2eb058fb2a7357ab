/*
 * Lists the comparison modes that JavaExecutableVmArgument.matches distinguishes.
 */
package de.pelnovik.runway.model;

public enum JavaExecutableVmArgumentType {

    SIMPLE_ARGUMENT,
    KEY_VALUE,
    UNIQUE_KEY_VALUE,
    PREFIX

}
