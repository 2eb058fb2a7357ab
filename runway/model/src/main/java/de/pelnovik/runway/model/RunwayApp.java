/*
 * Holds one app definition: root attributes, the lists of Java runtimes, VM parameters, property
 * templates, properties and libraries, and the signatures covering the runtime and library
 * sections. toXmlString writes the whole definition as one XML document, root attributes first,
 * then one child section per list in which each element writes itself. Identity rests only on the
 * base url: setBaseUrl trims it and cuts one trailing slash, and equals, hashCode and
 * composeUniqueKey read that stored value. setValuesFrom takes over another definition with the
 * same base url and web app version. It replaces the scalar fields and refills the lists in place,
 * so references handed out earlier by the getters stay valid.
 */
package de.pelnovik.runway.model;

import de.pelnovik.runway.helper.StringHelper;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Defines a runway web app.
 */
public class RunwayApp implements IToXml, Serializable {

    public static final String RUNWAY_FILE_EXTENSION = ".rnwy";
    /**
     * Leading part of the key composeUniqueKey returns, on both its digest and its fallback path.
     */
    public static final String RUNWAY_FILE_PREFIX = "rnwy-";

    // ---------------------------------------------------------------------------------
    public static final String TAG = "runway-app";
    /**
     * toXmlString writes the child sections in this order: runtimes, VM parameters, property
     * templates, properties, libraries, then signed libraries. That differs from the order of
     * these constants.
     */
    public static final String TAG_JAVA_RUNTIMES = "java-versions";
    public static final String TAG_LIBRARIES = "libraries";
    /**
     * The signed libraries section is the only one left out of the XML when its list is empty, and
     * it carries no signature attribute.
     */
    public static final String TAG_SIGNED_LIBRARIES = "signed-libraries";
    public static final String TAG_VM_PARAMETERS = "vm-parameters";
    public static final String TAG_SYSTEM_PROPERTY_TEMPLATES = "system-property-templates";
    public static final String TAG_SYSTEM_PROPERTIES = "system-properties";

    /**
     * toXmlString writes exactly the seventeen names listed in KNOWN_ATTRIBUTES, in its own order.
     */
    public static final String ATTRIBUTE_BASE_URL = "base-url";
    /**
     * In the XML this attribute carries webAppVersion, not minRunwayVersion, which has an
     * attribute of its own.
     */
    public static final String ATTRIBUTE_RUNWAY_VERSION = "runway-version";
    public static final String ATTRIBUTE_SYSTEM_ID = "system-id";
    public static final String ATTRIBUTE_DISPLAY_NAME = "display-name";
    public static final String ATTRIBUTE_VERSION = "version";
    public static final String ATTRIBUTE_MIN_RUNWAY_VERSION = "min-runway-version";
    public static final String ATTRIBUTE_HEAP_SIZE = "heap-size";
    public static final String ATTRIBUTE_INITIAL_HEAP_SIZE = "initial-heap-size";
    public static final String ATTRIBUTE_START_CLASS = "start-class";
    public static final String ATTRIBUTE_PROXY_HOST = "proxy-host";
    public static final String ATTRIBUTE_PROXY_PORT = "proxy-port";
    public static final String ATTRIBUTE_BACKGROUND_COLOR = "background-color";
    public static final String ATTRIBUTE_TEXT_COLOR = "text-color";
    public static final String ATTRIBUTE_ICON_URL = "icon-url";
    public static final String ATTRIBUTE_DEBUGGING_PORT = "debugging-port";
    public static final String ATTRIBUTE_AUTHENTICATION_USERNAME = "authentication-username";
    public static final String ATTRIBUTE_AUTHENTICATION_PASSWORD = "authentication-password";
    /**
     * Root attribute names. Set.of rejects duplicates, so each name may appear only once. The
     * signature attribute sits on child tags and is not listed.
     */
    public static final Set<String> KNOWN_ATTRIBUTES = Set.of(
        RunwayApp.ATTRIBUTE_BASE_URL,
        RunwayApp.ATTRIBUTE_RUNWAY_VERSION,
        RunwayApp.ATTRIBUTE_SYSTEM_ID,
        RunwayApp.ATTRIBUTE_DISPLAY_NAME,
        RunwayApp.ATTRIBUTE_VERSION,
        RunwayApp.ATTRIBUTE_MIN_RUNWAY_VERSION,
        RunwayApp.ATTRIBUTE_HEAP_SIZE,
        RunwayApp.ATTRIBUTE_INITIAL_HEAP_SIZE,
        RunwayApp.ATTRIBUTE_START_CLASS,
        RunwayApp.ATTRIBUTE_PROXY_HOST,
        RunwayApp.ATTRIBUTE_PROXY_PORT,
        RunwayApp.ATTRIBUTE_BACKGROUND_COLOR,
        RunwayApp.ATTRIBUTE_TEXT_COLOR,
        RunwayApp.ATTRIBUTE_ICON_URL,
        RunwayApp.ATTRIBUTE_AUTHENTICATION_USERNAME,
        RunwayApp.ATTRIBUTE_AUTHENTICATION_PASSWORD,
        RunwayApp.ATTRIBUTE_DEBUGGING_PORT
    );
    public static final String URL_QUERY_PARAM_VM_PARAMETER = "VM-PARAMETER";
    public static final String URL_QUERY_PARAM_SYSTEM_PROPERTY = "SYSTEM-PROPERTY";

    /**
     * Used on the java-versions and libraries tags, with runtimesSignature and librariesSignature
     * as the values.
     */
    public static final String ATTRIBUTE_SIGNATURE = "signature";
    // ---------------------------------------------------------------------------------
    // xml namespace of the serialized runway app
    private static final String NAMESPACE = "http://www.pelnovik.aero/runway-app-V1";

    /**
     * Defaults to "1". setValuesFrom refuses a source whose version differs.
     */
    private String webAppVersion = "1";
    /**
     * Kept normalized by setBaseUrl, while setValuesFrom copies a source value without normalizing
     * it again.
     */
    private String baseUrl;
    private String systemId;
    private String version;
    private String minRunwayVersion;
    private String displayName;
    private String heapSize;
    private String initialHeapSize;
    private String startClass;
    private String proxyHost;
    /**
     * Null means unset. getProxyPort reports 80 in that case, while setValuesFrom copies the raw
     * null.
     */
    private Integer proxyPort;
    private String authenticationUserName;
    private String authenticationPassword;
    private String backgroundColor;
    private String textColor;
    private String iconUrl;
    private String debuggingPort;

    /**
     * These lists are returned as-is by the getters and changed in place by callers; setValuesFrom
     * refills them instead of replacing them.
     */
    private final ArrayList<RunwayAppJavaRuntime> runtimes = new ArrayList<>();
    private final ArrayList<RunwayAppParameter> parameters = new ArrayList<>();
    private final ArrayList<RunwayAppProperty> properties = new ArrayList<>();
    private final ArrayList<RunwayAppPropertyTemplate> propertyTemplates = new ArrayList<>();
    private final ArrayList<RunwayAppLibrary> libraries = new ArrayList<>();
    private final ArrayList<RunwayAppLibrary> signedLibraries = new ArrayList<>();

    /**
     * Default ordering of runway apps: by rendered title, then by base url.
     */
    public static final transient Comparator<RunwayApp> DEFAULT_COMPARATOR = Comparator.comparing(RunwayApp::renderTitle)
        .thenComparing(RunwayApp::getBaseUrl);

    /**
     * Both default to the time the object is created.
     */
    private Date initialInstallationTime = new Date();
    /**
     * The two dates and storedAt are neither written by toXmlString nor copied by setValuesFrom,
     * so they stay with this instance.
     */
    private Date lastUsageTime = new Date();
    private File storedAt;

    // signatures of the java runtimes and libraries sections
    protected String runtimesSignature;
    /**
     * Opaque strings in this class: they are stored, written as signature attributes and copied by
     * setValuesFrom, but never computed or checked here.
     */
    protected String librariesSignature;

    /**
     * Returns the webapp version.
     */
    public String getWebAppVersion() {
        return webAppVersion;
    }

    /**
     * Setters return this so calls can be chained. Only the two date setters and setStoredAt
     * return void.
     */
    public RunwayApp setWebAppVersion(String webAppVersion) {
        this.webAppVersion = webAppVersion;
        return this;
    }

    /**
     * Stays null until a base url is set, and setBaseUrl itself never stores null.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * baseUrl drives equals, hashCode and composeUniqueKey, so "x/" and "x" must end up the same.
     * Null becomes "", and only one trailing slash is removed: "h/app//" becomes "h/app/".
     */
    public RunwayApp setBaseUrl(String baseUrl) {
        // ---------------------------------------
        // normalize: trim and drop a trailing slash
        if (baseUrl == null) {
            baseUrl = "";
        } else {
            baseUrl = baseUrl.trim();
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // ---------------------------------------
        this.baseUrl = baseUrl;
        return this;
    }

    public String getSystemId() {
        return systemId;
    }

    public RunwayApp setSystemId(String systemId) {
        this.systemId = systemId;
        return this;
    }

    /**
     * @return the {@link #getDisplayName()} but at minimum the {@link #getBaseUrl()}.
     */
    public String displayNameOrBaseUrl() {
        // An empty display name falls back to the base url.
        return StringHelper.isEmpty(getDisplayName()) ? getBaseUrl() : getDisplayName();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Display name, version and system id feed renderTitle, and so the DEFAULT_COMPARATOR order.
     * Changing them while the app sits in a sorted collection leaves that collection out of order.
     */
    public RunwayApp setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public RunwayApp setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getMinRunwayVersion() {
        return minRunwayVersion;
    }

    public RunwayApp setMinRunwayVersion(String minRunwayVersion) {
        this.minRunwayVersion = minRunwayVersion;
        return this;
    }

    public String getHeapSize() {
        return heapSize;
    }

    /**
     * Heap sizes, like the other string attributes, are stored as given, without any check of
     * their format.
     */
    public RunwayApp setHeapSize(String heapSize) {
        this.heapSize = heapSize;
        return this;
    }

    public String getInitialHeapSize() {
        return initialHeapSize;
    }

    public RunwayApp setInitialHeapSize(String initialHeapSize) {
        this.initialHeapSize = initialHeapSize;
        return this;
    }

    public String getStartClass() {
        return startClass;
    }

    public RunwayApp setStartClass(String startClass) {
        this.startClass = startClass;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public RunwayApp setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public Integer getProxyPort() {
        // Null means unset; callers and the XML output see 80 instead.
        if (this.proxyPort == null) {
            return 80;
        }
        return proxyPort;
    }

    public RunwayApp setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public String getAuthenticationUserName() {
        return authenticationUserName;
    }

    public RunwayApp setAuthenticationUserName(String authenticationUserName) {
        this.authenticationUserName = authenticationUserName;
        return this;
    }

    public String getAuthenticationPassword() {
        return authenticationPassword;
    }

    public RunwayApp setAuthenticationPassword(String authenticationPassword) {
        this.authenticationPassword = authenticationPassword;
        return this;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public RunwayApp setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public String getTextColor() {
        return textColor;
    }

    public RunwayApp setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public RunwayApp setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public List<RunwayAppJavaRuntime> getRuntimes() {
        return runtimes;
    }

    public List<RunwayAppParameter> getParameters() {
        return parameters;
    }

    public List<RunwayAppProperty> getProperties() {
        return properties;
    }

    public List<RunwayAppPropertyTemplate> getPropertyTemplates() {
        return propertyTemplates;
    }

    public List<RunwayAppLibrary> getLibraries() {
        return libraries;
    }

    /**
     * Libraries without an os apply to every operating system. The result is a new list sorted by
     * path; the stored order is left untouched.
     */
    public List<RunwayAppLibrary> getLibraries(OperatingSystemEnum operatingSystemEnum) {
        // The filter reads the os field directly, so a null argument matches only libraries whose
        // os is null.
        return libraries.stream()
            .filter(x -> x.os == null || x.os.equals(operatingSystemEnum))
            .sorted(Comparator.comparing(RunwayAppLibrary::getPath))
            .collect(Collectors.toList());
    }

    public List<RunwayAppLibrary> getSignedLibraries() {
        return signedLibraries;
    }

    public List<RunwayAppLibrary> getSignedLibraries(OperatingSystemEnum operatingSystemEnum) {
        // Same filtering and path order as getLibraries(OperatingSystemEnum), applied to the
        // signed list.
        return signedLibraries.stream()
            .filter(x -> x.os == null || x.os.equals(operatingSystemEnum))
            .sorted(Comparator.comparing(RunwayAppLibrary::getPath))
            .collect(Collectors.toList());
    }

    /**
     * Creates a unique key for this instance. The key is based on the md5 hash value of the base url of this web app.
     *
     * @return the created unique key
     */
    public String composeUniqueKey() {
        // The key is "rnwy-" plus the 32 hex digits of the MD5 of the UTF-8 base url, 37
        // characters in total. Every Java platform must provide MD5, so the fallback to
        // String.hashCode is rarely taken; its number may be negative, giving "rnwy--…". A null
        // base url throws.
        try {
            @SuppressWarnings("java:S4790")
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Equal apps share one base url and so get the same key. A trailing slash or
            // surrounding spaces make no difference as long as the url went through setBaseUrl.
            md.update(getBaseUrl().getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();

            return (RUNWAY_FILE_PREFIX + bytesToHex(digest)).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            return RUNWAY_FILE_PREFIX + getBaseUrl().hashCode();
        }
    }

    private static String bytesToHex(byte[] bytes) {
        // MD5 gives 16 bytes, so room for 32 characters is reserved.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, negative bytes included: (byte) -1 gives
            // "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public String getRuntimesSignature() {
        return runtimesSignature;
    }

    public RunwayApp setRuntimesSignature(String runtimesSignature) {
        this.runtimesSignature = runtimesSignature;
        return this;
    }

    public String getLibrariesSignature() {
        return librariesSignature;
    }

    public RunwayApp setLibrariesSignature(String librariesSignature) {
        this.librariesSignature = librariesSignature;
        return this;
    }

    public String getDebuggingPort() {
        return debuggingPort;
    }

    public RunwayApp setDebuggingPort(String debuggingPort) {
        this.debuggingPort = debuggingPort;
        return this;
    }

    @Override
    public void toXmlString(StringBuilder stringBuilder) {
        // The XML declaration is written first, so this output has to start a document and the
        // builder is expected to be empty.
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        stringBuilder.append("<").append(TAG);
        // The web app version goes out under the runway-version attribute name.
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_RUNWAY_VERSION, getWebAppVersion());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_BASE_URL, getBaseUrl());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_DISPLAY_NAME, getDisplayName());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_SYSTEM_ID, getSystemId());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_VERSION, getVersion());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_MIN_RUNWAY_VERSION, getMinRunwayVersion());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_HEAP_SIZE, getHeapSize());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_INITIAL_HEAP_SIZE, getInitialHeapSize());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_START_CLASS, getStartClass());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_PROXY_HOST, getProxyHost());
        // Goes through the getter, so an unset port is written as 80.
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_PROXY_PORT, getProxyPort());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_AUTHENTICATION_USERNAME, getAuthenticationUserName());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_AUTHENTICATION_PASSWORD, getAuthenticationPassword());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_BACKGROUND_COLOR, getBackgroundColor());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_TEXT_COLOR, getTextColor());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_ICON_URL, getIconUrl());
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_DEBUGGING_PORT, getDebuggingPort());
        // The default namespace is declared on the root, so every child tag written below belongs
        // to it.
        stringBuilder.append(" xmlns=\"").append(NAMESPACE).append("\"");
        stringBuilder.append(">\n");

        stringBuilder.append("   <").append(TAG_JAVA_RUNTIMES);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_SIGNATURE, runtimesSignature);
        stringBuilder.append(" >\n");
        // Each runtime appends its own element between the section tags. Sections with empty lists
        // are still written as an open and close tag pair.
        getRuntimes().forEach(x -> x.toXmlString(stringBuilder));
        stringBuilder.append("   </").append(TAG_JAVA_RUNTIMES).append(">\n");

        stringBuilder.append("   <").append(TAG_VM_PARAMETERS).append(">\n");
        getParameters().forEach(x -> x.toXmlString(stringBuilder));
        stringBuilder.append("   </").append(TAG_VM_PARAMETERS).append(">\n");

        stringBuilder.append("   <").append(TAG_SYSTEM_PROPERTY_TEMPLATES).append(">\n");
        getPropertyTemplates().forEach(x -> x.toXmlString(stringBuilder));
        stringBuilder.append("   </").append(TAG_SYSTEM_PROPERTY_TEMPLATES).append(">\n");

        stringBuilder.append("   <").append(TAG_SYSTEM_PROPERTIES).append(">\n");
        getProperties().forEach(x -> x.toXmlString(stringBuilder));
        stringBuilder.append("   </").append(TAG_SYSTEM_PROPERTIES).append(">\n");

        // Libraries
        stringBuilder.append("   <").append(TAG_LIBRARIES);
        RunwayAppSerializationHelper.attributeOut(stringBuilder, ATTRIBUTE_SIGNATURE, librariesSignature);
        stringBuilder.append(" >\n");
        getLibraries().forEach(x -> x.toXmlString(stringBuilder));
        stringBuilder.append("   </").append(TAG_LIBRARIES).append(">\n");

        // Signed Libraries
        if (!getSignedLibraries().isEmpty()) {
            stringBuilder.append("   <").append(TAG_SIGNED_LIBRARIES);
            stringBuilder.append(">\n");
            getSignedLibraries().forEach(x -> x.toXmlString(stringBuilder));
            stringBuilder.append("   </").append(TAG_SIGNED_LIBRARIES).append(">\n");
        }

        // No newline follows the closing root tag.
        stringBuilder.append("</").append(TAG).append(">");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so an instance of a subclass never equals a plain RunwayApp.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RunwayApp that = (RunwayApp) o;
        // Only the base url counts: two definitions of one url with different versions or lists
        // are equal.
        return Objects.equals(baseUrl, that.baseUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hash(baseUrl);
    }

    /**
     * @return the created title line
     */
    public String renderTitle() {
        // Example: display name "Portal", version "2.1" and system id "PRD" give "Portal 2.1 -
        // PRD". With no display name the result is "2.1 - PRD", with only the system id it is
        // "PRD", and with none of them it is "". Values that StringHelper.isEmpty rejects are
        // skipped, and the separator is added only when something came before.
        StringBuilder titleLine = new StringBuilder();
        if (!StringHelper.isEmpty(getDisplayName())) {
            titleLine.append(getDisplayName());
        }
        if (!StringHelper.isEmpty(getVersion())) {
            if (titleLine.length() > 0) {
                titleLine.append(" ");
            }
            titleLine.append(getVersion());
        }
        if (!StringHelper.isEmpty(getSystemId())) {
            if (titleLine.length() > 0) {
                titleLine.append(" - ");
            }
            titleLine.append(getSystemId());
        }
        return titleLine.toString();
    }

    public Date getInitialInstallationTime() {
        return initialInstallationTime;
    }

    /**
     * The Date is stored without a copy, so changing that object later changes this app's value
     * too.
     */
    public void setInitialInstallationTime(Date initialInstallationTime) {
        this.initialInstallationTime = initialInstallationTime;
    }

    public Date getLastUsageTime() {
        return lastUsageTime;
    }

    public void setLastUsageTime(Date lastUsageTime) {
        this.lastUsageTime = lastUsageTime;
    }

    public File getStoredAt() {
        return storedAt;
    }

    public void setStoredAt(File storedAt) {
        this.storedAt = storedAt;
    }

    /**
     * Copies some values from {@code source} into this instance taking care of consistency.
     *
     * @param source the source to copy values from
     */
    public void setValuesFrom(RunwayApp source) {
        // A null source throws NullPointerException. An empty base url on either side skips the
        // check, but when both are set they must match exactly, so "h/app" and "h/app/" count as
        // different here.
        if (!StringHelper.isEmpty(source.baseUrl)) {
            if (!StringHelper.isEmpty(this.baseUrl) && !source.baseUrl.equals(this.baseUrl)) {
                throw new RunwayRuntimeException("Could not copy information for different base urls. This base url is " + this.baseUrl
                    + " copy-source base url is " + source.baseUrl);
            }
            // Assigned directly, without going through setBaseUrl.
            this.baseUrl = source.baseUrl;
        }
        // The source version must be non-empty and equal to this one, so with both left at the
        // default "1" the check passes.
        if (StringHelper.isEmpty(source.webAppVersion)) {
            throw new RunwayRuntimeException("Could not evaluate the web app version of runway app " + this.baseUrl);
        }
        if (!source.webAppVersion.equals(this.webAppVersion)) {
            throw new RunwayRuntimeException("Could not copy information of different versions. This web app has version "
                + this.webAppVersion + " copy-source version is " + source.webAppVersion);
        }
        // The signatures are replaced together with the lists they cover.
        this.runtimesSignature = source.runtimesSignature;
        this.librariesSignature = source.librariesSignature;

        // These fields are overwritten even when the source value is null.
        this.systemId = source.systemId;
        this.version = source.version;
        this.displayName = source.displayName;
        this.heapSize = source.heapSize;
        this.initialHeapSize = source.initialHeapSize;
        this.startClass = source.startClass;
        this.proxyHost = source.proxyHost;
        // proxyPort takes the raw value, so an unset source port stays unset here rather than
        // becoming 80.
        this.proxyPort = source.proxyPort;
        this.authenticationUserName = source.authenticationUserName;
        this.authenticationPassword = source.authenticationPassword;
        this.backgroundColor = source.backgroundColor;
        this.textColor = source.textColor;
        this.iconUrl = source.iconUrl;
        this.debuggingPort = source.debuggingPort;

        // The same element objects are added, not copies of them.
        this.runtimes.clear();
        this.runtimes.addAll(source.runtimes);

        this.parameters.clear();
        this.parameters.addAll(source.parameters);

        this.properties.clear();
        this.properties.addAll(source.properties);

        this.propertyTemplates.clear();
        this.propertyTemplates.addAll(source.propertyTemplates);

        this.libraries.clear();
        this.libraries.addAll(source.libraries);
        // Refilling the signed list also decides whether toXmlString writes the signed libraries
        // section.
        this.signedLibraries.clear();
        this.signedLibraries.addAll(source.signedLibraries);
    }

}
