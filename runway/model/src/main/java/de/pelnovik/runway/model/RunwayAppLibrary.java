/*
 * Describes one library file to put on the classpath by path, operating system, library type,
 * checksum and size. Unlike RunwayAppJavaRuntime, it has no version name and its setters return
 * nothing. Equality and hashing use only path and OS. toXmlString appends a self-closing "library"
 * element through RunwayAppSerializationHelper.attributeOut.
 */
package de.pelnovik.runway.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A java library that must be on the classpath configuration.
 */
@SuppressWarnings({"JavaDoc", "InconsistentCapitalization"})
public class RunwayAppLibrary implements IToXml, IRemoteFileReference, Serializable {

    public static final String TAG = "library";
    public static final String ATTRIBUTE_PATH = "path";
    public static final String ATTRIBUTE_OS = "os";
    public static final String ATTRIBUTE_CHECKSUM = "checksum";
    public static final String ATTRIBUTE_SIZE = "size";
    public static final String ATTRIBUTE_LIBRARY_TYPE = "library-type";
    protected String path;
    protected OperatingSystemEnum os;
    protected LibraryPathTypeEnum libraryType;
    protected String checksum;
    protected Integer size;

    @Override
    public String getPath() {
        return path;
    }

    // The setters return void, so they cannot be chained the way the runtime's setters can.
    public void setPath(String value) {
        this.path = value;
    }

    @Override
    public OperatingSystemEnum getOs() {
        return os;
    }

    public void setOs(OperatingSystemEnum value) {
        this.os = value;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    @Override
    public LibraryPathTypeEnum getLibraryType() {
        return libraryType;
    }

    public void setLibraryType(LibraryPathTypeEnum libraryType) {
        this.libraryType = libraryType;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is path plus OS. For example, the same path for two operating systems gives two
        // distinct libraries, but the same path and OS with different checksums count as equal. A
        // HashSet would then keep only the first one added.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayAppLibrary that = (RunwayAppLibrary) o;
        return Objects.equals(path, that.path) &&
                os == that.os;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only path and os.
        return Objects.hash(path, os);
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        // Attributes are written in the order path, os, library-type, checksum, size, at the same
        // six-space indent as runtime elements.
        stringBuilder.append("      <").append(TAG);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_PATH, getPath());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_OS, getOs());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_LIBRARY_TYPE, getLibraryType());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_CHECKSUM, getChecksum());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_SIZE, getSize());
        stringBuilder.append("/>\n");
    }
}
