/*
 * Describes one downloadable Java runtime by version name, download path, operating system,
 * checksum and size. The setters return the instance, so values can be set in a chain. Equality
 * and hashing use only version name, OS and checksum. toXmlString appends the runtime as a single
 * self-closing "runtime" element, passing each value to RunwayAppSerializationHelper.attributeOut.
 */
package de.pelnovik.runway.model;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("InconsistentCapitalization")
/**
 * Java runtime that is referenced from the web application.
 */
public class RunwayAppJavaRuntime implements IToXml, IRemoteFileReference, Serializable {

    /**
     * Element and attribute names used by toXmlString. They are not final, so assigning a new
     * value changes the output of every instance.
     */
    public static String TAG = "runtime";
    public static String ATTRIBUTE_VERSION_NAME = "version-name";
    public static String ATTRIBUTE_PATH = "path";
    public static String ATTRIBUTE_OS = "os";
    public static String ATTRIBUTE_CHECKSUM = "checksum";
    public static String ATTRIBUTE_SIZE = "size";

    protected String versionName;
    protected String path;
    protected OperatingSystemEnum os;
    protected String checksum;
    protected Integer size;

    /**
     * Gets the name of the version of this runtime.
     *
     * @return Version name, may be containing the version number.
     */
    public String getVersionName() {
        return versionName;
    }

    public RunwayAppJavaRuntime setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    /**
     * Url path of the runtime for download purposes.
     *
     * @return Url path of the runtime archive.
     */
    @Override
    public String getPath() {
        return path;
    }

    public RunwayAppJavaRuntime setPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public OperatingSystemEnum getOs() {
        return os;
    }

    /**
     * Always returns null, because a runtime carries no library type, unlike RunwayAppLibrary,
     * which stores one.
     */
    @Override
    public LibraryPathTypeEnum getLibraryType() {
        return null;
    }

    public RunwayAppJavaRuntime setOs(OperatingSystemEnum os) {
        this.os = os;
        return this;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    public RunwayAppJavaRuntime setChecksum(String checksum) {
        this.checksum = checksum;
        return this;
    }

    @Override
    public Integer getSize() {
        return size;
    }

    public RunwayAppJavaRuntime setSize(Integer size) {
        this.size = size;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Path and size play no part, so two runtimes with the same version name, OS and checksum
        // are equal even if their download paths differ. The getClass comparison means an instance
        // is never equal to an instance of a subclass.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayAppJavaRuntime that = (RunwayAppJavaRuntime) o;
        return Objects.equals(versionName, that.versionName) &&
                os == that.os &&
                Objects.equals(checksum, that.checksum);
    }

    /**
     * Hashes the same three fields that equals compares, which keeps equal objects in the same
     * hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(versionName, os, checksum);
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        // The fixed six-space indent places the element at one nesting depth in the surrounding
        // XML. Attributes are written in the order version-name, os, path, checksum, size, and
        // "/>" closes the element without content.
        stringBuilder.append("      <").append(TAG);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_VERSION_NAME, getVersionName());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_OS, getOs());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_PATH, getPath());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_CHECKSUM, getChecksum());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_SIZE, getSize());
        stringBuilder.append("/>\n");
    }
}
