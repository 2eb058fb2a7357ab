/*
 * Tests RunwayAppSerializationHelper in three ways: an XML journal is read, written and read
 * again, start URLs are parsed into apps, and a server app is merged into a local one.
 */
package de.pelnovik.runway.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RunwayAppSerializationHelperTest {

    /**
     * Covers every section once. "&amp;" and the CDATA with angle brackets check escaping, "DE"
     * checks that the language is lowercased, and "a=b" checks an '=' inside a value.
     */
    private static final String JOURNAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<runway-app runway-version=\"1\" base-url=\"http://127.0.0.1:1/sample\" display-name=\"Sample &amp; Co\" system-id=\"sample\""
            + " version=\"1.2\" heap-size=\"256m\" initial-heap-size=\"64m\" start-class=\"de.example.Main\">\n"
            + " <java-versions signature=\"c2ln\"><runtime version-name=\"17\" checksum=\"ab12\" os=\"unix\" path=\"rt/jre.zip\" size=\"42\"/></java-versions>\n"
            + " <vm-parameters><parameter value=\"-Xss2m\"/></vm-parameters>\n"
            + " <system-property-templates><property-template key=\"color\">"
            + "<description lang=\"en\"><![CDATA[Colour <of> the app]]></description><description lang=\"DE\"><![CDATA[Farbe]]></description>"
            + "</property-template></system-property-templates>\n"
            + " <system-properties><property key=\"WORK\" value=\"a=b\"/></system-properties>\n"
            + " <libraries signature=\"bGli\"><library library-type=\"classpath\" path=\"lib/app.jar\" size=\"10\" checksum=\"c0ffee\" os=\"unix\"/></libraries>\n"
            + " <signed-libraries><library library-type=\"classpath\" path=\"lib/secure.jar.signed\" size=\"20\" checksum=\"beef\"/></signed-libraries>\n"
            + "</runway-app>\n";

    private static RunwayApp read(String xml) throws Exception {
        return RunwayAppSerializationHelper.unmarshalRunwayApp(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String write(RunwayApp app) {
        StringBuilder stringBuilder = new StringBuilder();
        app.toXmlString(stringBuilder);
        return stringBuilder.toString();
    }

    @Test
    void journalIsReadWrittenAndReadTheSameAgain() throws Exception {
        RunwayApp first = read(JOURNAL);
        String written = write(first);
        RunwayApp second = read(written);

        // The second write is compared with the first and not with JOURNAL, so the check is that
        // the output stays the same once written, whatever layout the writer chooses.
        assertEquals(written, write(second));
        assertEquals("Sample & Co", second.getDisplayName());
        assertEquals("de.example.Main", second.getStartClass());
        assertEquals(1, second.getRuntimes().size());
        assertEquals("c2ln", second.getRuntimesSignature());
        assertEquals("bGli", second.getLibrariesSignature());
        // The signing id joins the file name without its "lib/" directory, the size, the type, the
        // OS and the checksum with '#'.
        assertEquals(List.of("app.jar#10#classpath#unix#c0ffee"), second.getLibraries().stream().map(IRemoteFileReference::idForSigning).collect(Collectors.toList()));
        assertEquals("lib/secure.jar.signed", second.getSignedLibraries().get(0).getPath());
        assertEquals("-Xss2m", second.getParameters().get(0).getValue());
        assertEquals("a=b", second.getProperties().get(0).getValue());
        RunwayAppPropertyTemplate template = second.getPropertyTemplates().get(0);
        assertEquals("color", template.getKey());
        // "DE" in the journal comes back as "de", and the order of the descriptions is kept.
        assertEquals(List.of("en", "de"), template.getPropertyDescriptions().stream().map(RunwayAppPropertyDescription::getLang).collect(Collectors.toList()));
        assertEquals("Colour <of> the app", template.getPropertyDescriptions().get(0).getDescription());
    }

    @Test
    void startUrlBecomesTheAppToStart() {
        // The rnwy scheme becomes an http base URL, percent escapes are decoded, VM-PARAMETER and
        // SYSTEM-PROPERTY are matched in upper case, the unknown key theme becomes a system
        // property, and proxy-port is parsed as a number.
        RunwayApp app = RunwayAppSerializationHelper.fromUri(
                "rnwy://127.0.0.1:8080/sample?display-name=My%20App&VM-PARAMETER=-Xss2m&SYSTEM-PROPERTY=mode%3Dfast&theme=dark&proxy-port=81");

        assertEquals("http://127.0.0.1:8080/sample", app.getBaseUrl());
        assertEquals("My App", app.getDisplayName());
        assertEquals(81, app.getProxyPort());
        assertEquals(List.of("-Xss2m"), app.getParameters().stream().map(RunwayAppParameter::getValue).collect(Collectors.toList()));
        // The SYSTEM-PROPERTY value "mode=fast" and the unknown key theme=dark both become
        // properties, in the order they appear in the URL.
        assertEquals(List.of("mode=fast", "theme=dark"), app.getProperties().stream().map(RunwayAppProperty::toString).collect(Collectors.toList()));
        // An empty string gives null, while a proxy-port that is not a number throws
        // RunwayRuntimeException.
        assertNull(RunwayAppSerializationHelper.fromUri(""));
        assertThrows(RunwayRuntimeException.class, () -> RunwayAppSerializationHelper.fromUri("http://h/app?proxy-port=x"));
    }

    @Test
    void mergeKeepsTheLocalValueOfAPropertyAndAddsNewOnes() {
        // Only the local app carries system-id and display-name, so the server's properties are
        // what gets merged in.
        RunwayApp local = RunwayAppSerializationHelper.fromUri("http://h/app?system-id=s&display-name=d&mode=mine");
        RunwayApp server = RunwayAppSerializationHelper.fromUri("http://h/app?mode=server&extra=1");

        RunwayAppSerializationHelper.merge(local, server);

        // The local "mode" keeps "mine", and the server's new "extra" is added after the existing
        // property.
        assertEquals(List.of("mode=mine", "extra=1"), local.getProperties().stream().map(RunwayAppProperty::toString).collect(Collectors.toList()));
    }

    @Test
    void mergeKeepsTheHigherMinimumRunwayVersionAlsoOfAReleaseCandidate() {
        RunwayApp local = RunwayAppSerializationHelper.fromUri("http://h/app?system-id=s&display-name=d&min-runway-version=v2023R1.4");
        RunwayApp server = RunwayAppSerializationHelper.fromUri("http://h/app?min-runway-version=v2023R2-rc");

        RunwayAppSerializationHelper.merge(local, server);

        // The server's R2 release candidate beats the local R1.4 despite its "-rc" suffix, and the
        // kept value starts with an uppercase "V".
        assertEquals("V2023R2-rc", local.getMinRunwayVersion());
    }
}
