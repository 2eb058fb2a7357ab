/*
 * Fills a RunwayApp from XML through SAX callbacks. startElement maps each known element name
 * either to setters on the app or to a new child object appended to one of the app's lists.
 * characters collects the text of a description, and endElement closes it. A caller-supplied
 * AtomicBoolean records whether the current library section is signed, so it must be set by a
 * preceding libraries or signed-libraries element. toInt and toEnum turn attribute strings into
 * values, giving null when the attribute is absent or malformed.
 */
package de.pelnovik.runway.model;

import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RunwaySaxHandler extends DefaultHandler {

    private final RunwayApp runwayApp;

    /**
     * Set to true by signed-libraries and to false by libraries, then read for each library
     * element to pick its target list.
     */
    private final AtomicBoolean signedLibraryOrNot;

    /**
     * Non-null only between the start and end of a description element, so text arriving outside
     * descriptions is ignored.
     */
    private RunwayAppPropertyDescription runwayAppPropertyDescription;

    // the parser may deliver the text of one description in several chunks
    private StringBuilder descriptionText;

    /**
     * The handler never creates the app or the flag; it writes into the objects the caller passes,
     * so the caller reads the results from them after parsing.
     */
    public RunwaySaxHandler(RunwayApp runwayApp, AtomicBoolean signedLibraryOrNot) {
        this.runwayApp = runwayApp;
        this.signedLibraryOrNot = signedLibraryOrNot;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (this.runwayAppPropertyDescription != null) {
            this.descriptionText.append(ch, start, length);
            // The whole text so far is stored after every chunk, so the description holds the full
            // text once the element ends; chunks "Hel" then "lo" store "Hel", then "Hello".
            this.runwayAppPropertyDescription.setDescription(this.descriptionText.toString());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("description".equals(qName)) {
            // Only the description reference is cleared; descriptionText is replaced when the next
            // description starts.
            this.runwayAppPropertyDescription = null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("runway-app".equals(qName)) {
            this.runwayApp.setBaseUrl(attributes.getValue("base-url"));
            this.runwayApp.setWebAppVersion(attributes.getValue("runway-version"));
            this.runwayApp.setDisplayName(attributes.getValue("display-name"));
            this.runwayApp.setSystemId(attributes.getValue("system-id"));
            this.runwayApp.setVersion(attributes.getValue("version"));
            this.runwayApp.setMinRunwayVersion(attributes.getValue("min-runway-version"));
            this.runwayApp.setHeapSize(attributes.getValue("heap-size"));
            this.runwayApp.setInitialHeapSize(attributes.getValue("initial-heap-size"));
            this.runwayApp.setStartClass(attributes.getValue("start-class"));
            this.runwayApp.setProxyHost(attributes.getValue("proxy-host"));
            // A missing or non-numeric proxy-port, such as "80a", becomes null rather than
            // aborting the parse.
            this.runwayApp.setProxyPort(toInt(attributes, "proxy-port"));
            this.runwayApp.setAuthenticationUserName(attributes.getValue("authentication-username"));
            this.runwayApp.setAuthenticationPassword(attributes.getValue("authentication-password"));
            this.runwayApp.setBackgroundColor(attributes.getValue("background-color"));
            this.runwayApp.setTextColor(attributes.getValue("text-color"));
            this.runwayApp.setIconUrl(attributes.getValue("icon-url"));
            this.runwayApp.setDebuggingPort(attributes.getValue("debugging-port"));
        } else if ("java-versions".equals(qName)) {
            this.runwayApp.setRuntimesSignature(attributes.getValue("signature"));
        } else if ("libraries".equals(qName)) {
            // Reset to false here so libraries listed after a signed-libraries section go back to
            // the unsigned list.
            this.signedLibraryOrNot.set(false);
            this.runwayApp.setLibrariesSignature(attributes.getValue("signature"));
        } else if ("signed-libraries".equals(qName)) {
            this.signedLibraryOrNot.set(true);
        } else if ("vm-parameters".equals(qName)) {
            // container element, its children are handled below
        } else if ("system-property-templates".equals(qName)) {
            // container element, its children are handled below
        } else if ("system-properties".equals(qName)) {
            // container element, its children are handled below
        } else if (RunwayAppJavaRuntime.TAG.equals(qName)) {
            RunwayAppJavaRuntime runtime = new RunwayAppJavaRuntime();
            // The runtime is added to the list before its fields are filled; the list holds this
            // same object, so the later setters still take effect.
            runwayApp.getRuntimes().add(runtime);
            runtime.setVersionName(attributes.getValue(RunwayAppJavaRuntime.ATTRIBUTE_VERSION_NAME));
            runtime.setChecksum(attributes.getValue(RunwayAppJavaRuntime.ATTRIBUTE_CHECKSUM));
            runtime.setOs(toEnum(OperatingSystemEnum.class, attributes, RunwayAppJavaRuntime.ATTRIBUTE_OS));
            runtime.setPath(attributes.getValue(RunwayAppJavaRuntime.ATTRIBUTE_PATH));
            runtime.setSize(toInt(attributes, RunwayAppJavaRuntime.ATTRIBUTE_SIZE));
        } else if ("library".equals(qName)) {
            RunwayAppLibrary library = new RunwayAppLibrary();
            // If neither section element came first, the flag's initial value from the caller
            // decides the list.
            if (this.signedLibraryOrNot.get()) {
                this.runwayApp.getSignedLibraries().add(library);
            } else {
                this.runwayApp.getLibraries().add(library);
            }
            library.setLibraryType(toEnum(LibraryPathTypeEnum.class, attributes, "library-type"));
            library.setChecksum(attributes.getValue("checksum"));
            library.setOs(toEnum(OperatingSystemEnum.class, attributes, "os"));
            library.setPath(attributes.getValue("path"));
            library.setSize(toInt(attributes, "size"));
        } else if ("parameter".equals(qName)) {
            RunwayAppParameter parameter = new RunwayAppParameter();
            this.runwayApp.getParameters().add(parameter);
            parameter.setValue(attributes.getValue("value"));
        } else if ("property-template".equals(qName)) {
            RunwayAppPropertyTemplate runwayAppPropertyTemplate = new RunwayAppPropertyTemplate();
            this.runwayApp.getPropertyTemplates().add(runwayAppPropertyTemplate);
            runwayAppPropertyTemplate.setKey(attributes.getValue("key"));
        } else if ("description".equals(qName)) {
            this.runwayAppPropertyDescription = new RunwayAppPropertyDescription();
            this.descriptionText = new StringBuilder();
            // Descriptions attach to the most recently added property template; with templates A
            // then B, a following description goes to B. At least one property-template must come
            // earlier, since an empty list makes the index -1.
            this.runwayApp.getPropertyTemplates()
                    .get(this.runwayApp.getPropertyTemplates().size() - 1)
                    .getPropertyDescriptions()
                    .add(this.runwayAppPropertyDescription);
            this.runwayAppPropertyDescription.setLang(attributes.getValue("lang"));
        } else if ("property".equals(qName)) {
            RunwayAppProperty property = new RunwayAppProperty();
            this.runwayApp.getProperties().add(property);
            property.setValue(attributes.getValue("value"));
            property.setKey(attributes.getValue("key"));
        } else {
            // Unknown elements are only reported, and parsing continues with the next element.
            System.err.println("Unknown xml tag " + qName);
        }
    }

    public static Integer toInt(Attributes attributes, String attributeName) {
        try {
            // "8080" gives 8080. A missing attribute also lands in the catch, because
            // Integer.valueOf throws NumberFormatException for null.
            return Integer.valueOf(attributes.getValue(attributeName));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static <E extends Enum<E>> E toEnum(Class<E> enumClass, Attributes attributes, String attributeName) {
        String name = attributes.getValue(attributeName);
        if (name == null) {
            return null;
        }

        try {
            // Enum.valueOf needs the exact, case-sensitive constant name. Any other name throws,
            // and the catch turns that into null, like an absent attribute.
            return Enum.valueOf(enumClass, name);
        } catch (Exception e) {
            return null;
        }
    }
}
