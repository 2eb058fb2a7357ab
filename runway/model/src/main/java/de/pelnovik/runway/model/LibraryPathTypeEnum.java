package de.pelnovik.runway.model;

public enum LibraryPathTypeEnum {
    /**
     * Library for classpath
     */
    classpath,
    /**
     * Library for modulepath
     */
    modulepath,
    /**
     * Library for the native path
     */
    nativepath;

}
