/*
 * Converts RunwayApp descriptors to and from a custom-scheme URI that carries scalar fields,
 * properties and VM parameters in its query string, merges a server-side descriptor into a local
 * one, reads descriptor XML with a SAX parser and writes the XML built by RunwayApp.toXmlString,
 * and sets descriptor dates from file attributes. Every method is static and the logger is the
 * only shared state. toUri calls removeDuplicates first, so it changes the object it is given,
 * while takeValuesFromUri only appends and overwrites without removing duplicates. The scheme
 * pairs used by toUri are the reverse of those used by takeValuesFromUri, so a base url survives
 * the round trip.
 */
package de.pelnovik.runway.model;

import de.pelnovik.runway.helper.StringHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that enables serialization of the journal file, to a runway URI and to XML.
 */
public class RunwayAppSerializationHelper
{
    /**
     * Used only by mergeParameters, to report how each incoming VM parameter was handled.
     */
    private static final Logger LOGGER = LogManager.getLogger(RunwayAppSerializationHelper.class);

    /**
     * Only static members, so instances are never needed.
     */
    private RunwayAppSerializationHelper() {}

    /**
     * Adds one query parameter, or nothing when the value is null or empty; the name is
     * upper-cased with a fixed locale and the value is URL-encoded as UTF-8.
     */
    private static void appendUrlIfPropertyIsThere(final StringBuilder url, final String value, final String httpParameter) {
        try {
            if (StringHelper.isEmpty(value)) {
                return;
            }
            url.append((url.indexOf("?") > -1) ? "&" : "?").append(httpParameter.toUpperCase(Locale.ENGLISH)).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        } catch (final Exception e) {
            // Any failure, including a null parameter name, is rethrown as RunwayRuntimeException
            // carrying the name and the url built so far.
            throw new RunwayRuntimeException("Could not append http parameter '" + httpParameter + "' to url " + url, e);
        }
    }

    /**
     * Returns null for a null app and throws when the base url is empty, so every non-null result
     * has a base url followed by the appended query parameters.
     */
    public static URI toUri(final RunwayApp runwayApp) {
        if (runwayApp == null) {
            return null;
        }
        if (StringHelper.isEmpty(runwayApp.getBaseUrl())) {
            throw new RuntimeException("No information about the base url was given.");
        }
        // Deduplicates the app's own lists in place before any values are read, so the caller's
        // object is changed as a side effect.
        removeDuplicates(runwayApp);
        String baseUrl = runwayApp.getBaseUrl();
        // The http prefix is mapped before the https one, and each is matched from the start of
        // the string.
        baseUrl = StringHelper.replaceFromStart(baseUrl, "http://", "rnwy://");
        baseUrl = StringHelper.replaceFromStart(baseUrl, "https://", "rnwys://");
        final StringBuilder urlBuilder = new StringBuilder(baseUrl);
        // The order of these calls fixes the order of the parameters in the resulting URI.
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getAuthenticationPassword(), "authentication-password");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getAuthenticationUserName(), "authentication-username");
        // No dates here
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getBackgroundColor(), "background-color");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getDisplayName(), "display-name");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getHeapSize(), "heap-size");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getIconUrl(), "icon-url");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getInitialHeapSize(), "initial-heap-size");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getProxyHost(), "proxy-host");
        // The Integer port is turned into its decimal string; a null port adds nothing.
        appendUrlIfPropertyIsThere(urlBuilder, (runwayApp.getProxyPort() == null) ? null : runwayApp.getProxyPort().toString(), "proxy-port");
        // No libraries here
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getStartClass(), "start-class");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getSystemId(), "system-id");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getTextColor(), "text-color");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getDebuggingPort(), "debugging-port");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getVersion(), "version");
        appendUrlIfPropertyIsThere(urlBuilder, runwayApp.getMinRunwayVersion(), "min-runway-version");
        // No webAppVersion here
        // No runtimes here
        // No signature hashes here
        // No signer certificates here
        for (final RunwayAppProperty property : runwayApp.getProperties()) {
            if (property.getKey() == null) {
                throw new RunwayRuntimeException("Empty property key was found");
            }
            // Nulls are turned into "" so the SYSTEM-PROPERTY branch below can still build "key=".
            String value = (property.getValue() == null) ? "" : property.getValue();
            // For a key listed in KNOWN_ATTRIBUTES with value 5, the output is
            // SYSTEM-PROPERTY=key%3D5, since the whole "key=5" text is URL-encoded; this keeps it
            // from being read back as the matching field.
            if (RunwayApp.KNOWN_ATTRIBUTES.contains(property.getKey())) {
                // Keys that clash with known attributes are sent as system properties.
                appendUrlIfPropertyIsThere(urlBuilder, property.getKey() + "=" + value, "SYSTEM-PROPERTY");
            } else {
                // Any other key becomes the parameter name itself and is written upper-cased.
                appendUrlIfPropertyIsThere(urlBuilder, value, property.getKey());
            }
        }
        // Every parameter is written under the same repeated name, so their order in the query is
        // the only thing that keeps their order on the way back.
        for (final RunwayAppParameter parameter : runwayApp.getParameters()) {
            appendUrlIfPropertyIsThere(urlBuilder, parameter.getValue(), "VM-PARAMETER");
        }
        // Characters outside the URL-encoded values, for example in the base url, can still make
        // URI.create fail; that failure is wrapped with the text built so far.
        try {
            return URI.create(urlBuilder.toString());
        } catch (final Exception e) {
            throw new RunwayRuntimeException("Could not create url with http parameter. So for it was '" + urlBuilder + "'.", e);
        }
    }

    /**
     * Same as the mapping variant below, with the value passed on unchanged.
     */
    private static boolean setValueIfThere(final RunwayApp runwayApp, final AbstractMap.SimpleImmutableEntry<String, String> urlParameter, BiConsumer<RunwayApp, String> setter, final String httpParameter) {
        return setValueIfThere(runwayApp, urlParameter, x -> x, setter, httpParameter);
    }

    /**
     * Returns true only when the query parameter's name matches, which lets takeValuesFromUri try
     * names one after another in an else-if chain until one consumes the parameter.
     */
    private static <T> boolean setValueIfThere(final RunwayApp runwayApp, final AbstractMap.SimpleImmutableEntry<String, String> urlParameter, Function<String, T> mapper, BiConsumer<RunwayApp, T> setter, final String httpParameter) {
        // The match ignores case, so both "VERSION" written by toUri and a hand-typed "version"
        // are accepted.
        if (!urlParameter.getKey().equalsIgnoreCase(httpParameter)) {
            return false;
        }
        final String paramValue = urlParameter.getValue();
        // An empty value passes null to the setter without calling the mapper, so a present but
        // empty parameter clears the field instead of leaving it alone.
        if (StringHelper.isEmpty(paramValue)) {
            setter.accept(runwayApp, null);
        } else {
            setter.accept(runwayApp, mapper.apply(paramValue));
        }
        // True means the parameter was consumed, even if the setter ignored the value.
        return true;
    }

    /**
     * Returns null for null or empty input; any other text gives a new RunwayApp filled by
     * takeValuesFromUri, whose errors come through as RunwayRuntimeException.
     */
    public static RunwayApp fromUri(String urlAsString) {
        if (StringHelper.isEmpty(urlAsString)) {
            return null;
        }
        final RunwayApp returnValue = new RunwayApp();
        takeValuesFromUri(urlAsString, returnValue);
        return returnValue;
    }

    /**
     * Keeps the first of each group of matching elements and removes nulls, in place and in O(n²)
     * comparisons; the list must support remove. Example: [A, null, B, A2] with A2 matching A
     * becomes [A, B].
     */
    private static <T> void removeDuplicates(final List<T> listOfDuplicates, final BiPredicate<T, T> equalsCheck) {
        int curElementIndex = 0;
        while (curElementIndex < listOfDuplicates.size()) {
            final T elementA = listOfDuplicates.get(curElementIndex);
            if (elementA == null) {
                // Null entries are removed.
                listOfDuplicates.remove(curElementIndex);
            } else {
                // Only elements after the current one are compared; the inner index advances only
                // when nothing is removed at it, because removal shifts the next element into that
                // index.
                int curElementIndexAfter = curElementIndex + 1;
                while (curElementIndexAfter < listOfDuplicates.size()) {
                    final T elementB = listOfDuplicates.get(curElementIndexAfter);
                    if (elementB == null) {
                        listOfDuplicates.remove(curElementIndexAfter);
                    } else if (equalsCheck.test(elementA, elementB)) {
                        listOfDuplicates.remove(curElementIndexAfter);
                    } else {
                        curElementIndexAfter++;
                    }
                }
                // Reached only when elementA stays, so the outer index never skips an element that
                // moved into its place.
                curElementIndex++;
            }
        }
    }

    /**
     * Properties and templates match by key and parameters by value; the predicate treats a later
     * entry with a null key or value as a duplicate, so such an entry is kept only when it is
     * first in its list.
     */
    public static void removeDuplicates(final RunwayApp runwayApp) {
        removeDuplicates(runwayApp.getProperties(), (elemA, elemB) -> ((elemB.getKey() == null) || elemB.getKey().equals(elemA.getKey())));
        removeDuplicates(runwayApp.getParameters(), (elemA, elemB) -> ((elemB.getValue() == null) || elemB.getValue().equals(elemA.getValue())));
        removeDuplicates(runwayApp.getPropertyTemplates(), (elemA, elemB) -> ((elemB.getKey() == null) || elemB.getKey().equals(elemA.getKey())));
    }

    /**
     * Will not remove duplicates.
     *
     * @param urlAsString The url as string to process.
     * @param returnValue The object that is changed by the function. Might contain data already. Originals might be overwritten.
     */
    public static void takeValuesFromUri(String urlAsString, final RunwayApp returnValue) {
        // Every exception in the body, including a NumberFormatException from proxy-port, is
        // rethrown below with the whole url in the message.
        try {
            if (StringHelper.isEmpty(urlAsString)) {
                return;
            }
            // Trimming comes before the search for "?", so surrounding whitespace does not end up
            // in the base url or in the last parameter.
            urlAsString = urlAsString.trim();
            final int indexOfQueryBegin = urlAsString.indexOf('?');
            final String baseUrl;
            final String queryOnlyUrl;
            // Only a "?" after the first character splits the string; with "?" at index 0 or no
            // "?" at all the whole string becomes the base url and no parameters are read.
            if (indexOfQueryBegin > 0) {
                baseUrl = urlAsString.substring(0, indexOfQueryBegin);
                queryOnlyUrl = urlAsString.substring(indexOfQueryBegin + 1);
            } else {
                baseUrl = urlAsString;
                queryOnlyUrl = "";
            }
            // Turns the custom schemes written by toUri back into http and https; other schemes
            // are kept as they are.
            String useBaseUrl = StringHelper.replaceFromStart(baseUrl, "rnwy://", "http://");
            useBaseUrl = StringHelper.replaceFromStart(useBaseUrl, "rnwys://", "https://");
            returnValue.setBaseUrl(useBaseUrl);
            // Splits the query on "&" and drops empty pieces, so "a=1&&b=2" gives two parameters;
            // each piece is split into name and value by StringHelper.splitQueryParameter.
            final List<AbstractMap.SimpleImmutableEntry<String, String>> httpParameters = Arrays.stream(queryOnlyUrl.split("&")).filter(x -> !StringHelper.isEmpty(x)).map(StringHelper::splitQueryParameter).collect(Collectors.toList());
            for (final AbstractMap.SimpleImmutableEntry<String, String> urlParameter : httpParameters) {
                // urlParameter is for example "version=2.1.3", or "VM-PARAMETER=-XX%3AMaxMetaSpaceSize%3D10M" or "SYSTEM-PROPERTY=a%3D5"
                if (setValueIfThere(returnValue, urlParameter, RunwayApp::setSystemId, "system-id")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setAuthenticationPassword, "authentication-password")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setAuthenticationUserName, "authentication-username")) {
                    // Empty
                    // No dates here
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setBackgroundColor, "background-color")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setDisplayName, "display-name")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setHeapSize, "heap-size")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setIconUrl, "icon-url")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setInitialHeapSize, "initial-heap-size")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setProxyHost, "proxy-host")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, string -> StringHelper.isEmpty(string) ? null : Integer.valueOf(string), RunwayApp::setProxyPort, "proxy-port")) {
                    // Empty
                    // No libs here
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setStartClass, "start-class")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setSystemId, "system-id")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setTextColor, "text-color")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setDebuggingPort, "debugging-port")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setVersion, "version")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, RunwayApp::setMinRunwayVersion, "min-runway-version")) {
                    // Empty
                    // No web app version here
                    // No runtimes here
                    // No signatures here
                    // No signers hash here
                    // No templates here
                } else if (setValueIfThere(returnValue, urlParameter, (runwayApp, value) -> {
                    if (StringHelper.isEmpty(value)) {
                        return;
                    }
                    // Each VM-PARAMETER is appended in query order, so repeated names build the
                    // list in order; existing entries are kept, which is why this method does not
                    // remove duplicates.
                    runwayApp.getParameters().add(new RunwayAppParameter(value));
                }, "VM-PARAMETER")) {
                    // Empty
                } else if (setValueIfThere(returnValue, urlParameter, (runwayApp, value) -> {
                    if (StringHelper.isEmpty(value)) {
                        return;
                    }
                    // The value is split again into key and value; e.g. SYSTEM-PROPERTY=a%3D5 is
                    // meant to yield the property a with value 5, and a piece with no key is
                    // dropped.
                    final AbstractMap.SimpleImmutableEntry<String, String> keyValue = StringHelper.splitQueryParameter(value);
                    if (StringHelper.isEmpty(keyValue.getKey())) {
                        return;
                    }
                    runwayApp.getProperties().add(new RunwayAppProperty(keyValue.getKey(), keyValue.getValue()));
                }, "SYSTEM-PROPERTY")) {
                    // Empty
                } else {
                    // A name matched by none of the branches above is stored as a plain property
                    // with the name as key, both trimmed by nzTrim.
                    returnValue.getProperties().add(new RunwayAppProperty(StringHelper.nzTrim(urlParameter.getKey()), StringHelper.nzTrim(urlParameter.getValue())));
                }
            }
        } catch (final Exception e) {
            // The message includes the trimmed url, as the parameter was reassigned above.
            throw new RunwayRuntimeException("The given url '" + urlAsString + "' is not a valid Runway URL", e);
        }
    }

    /**
     * Merges the serverRunwayJournal into the clientRunwayJournal object.
     *
     * @param clientRunwayJournal The runway journal that is locally on the client
     * @param serverRunwayJournal The runway journal that is on the server
     */
    public static void merge(final RunwayApp clientRunwayJournal, final RunwayApp serverRunwayJournal) {
        // The check applies only when the client has a non-blank web app version, and then the
        // server's value must equal it exactly, so a null server value also throws.
        if ((clientRunwayJournal.getWebAppVersion() != null) && !clientRunwayJournal.getWebAppVersion().trim().isEmpty()) {
            if (!clientRunwayJournal.getWebAppVersion().equals(serverRunwayJournal.getWebAppVersion())) {
                throw new IllegalArgumentException("The web app version locally (" + clientRunwayJournal.getWebAppVersion() + ") does not match the remote one (" + serverRunwayJournal.getWebAppVersion() + ")");
            }
        }
        // The base url is the one field where any non-blank server value replaces the client's;
        // the check after it makes a base url mandatory.
        if (hasValue(serverRunwayJournal.getBaseUrl())) {
            clientRunwayJournal.setBaseUrl(serverRunwayJournal.getBaseUrl());
        }
        if (StringHelper.isEmpty(clientRunwayJournal.getBaseUrl())) {
            throw new RunwayRuntimeException("Neither the local journal, nor the server journal contain a base url.");
        }
        // For system id, display name, start class, credentials and proxy host, the client's
        // non-blank value wins and the server only fills a blank one.
        if (hasValue(serverRunwayJournal.getSystemId()) && !hasValue(clientRunwayJournal.getSystemId())) {
            clientRunwayJournal.setSystemId(serverRunwayJournal.getSystemId());
        }
        if (StringHelper.isEmpty(clientRunwayJournal.getSystemId())) {
            throw new RunwayRuntimeException("Neither the local journal, nor the server journal contain a system id.");
        }
        if (hasValue(serverRunwayJournal.getDisplayName()) && !hasValue(clientRunwayJournal.getDisplayName())) {
            clientRunwayJournal.setDisplayName(serverRunwayJournal.getDisplayName());
        }
        if (StringHelper.isEmpty(clientRunwayJournal.getDisplayName())) {
            throw new RunwayRuntimeException("Neither the local journal, nor the server journal contain a display name.");
        }
        // The server's version always replaces the client's when it is non-blank.
        if (hasValue(serverRunwayJournal.getVersion())) {
            clientRunwayJournal.setVersion(serverRunwayJournal.getVersion());
        }
        // Takes the greater of the two non-null minimum versions under RunwayVersion's natural
        // order, so a lower server value never lowers the client's.
        if (hasValue(serverRunwayJournal.getMinRunwayVersion())) {
            clientRunwayJournal.setMinRunwayVersion(Stream.of(clientRunwayJournal, serverRunwayJournal).map(RunwayApp::getMinRunwayVersion).filter(Objects::nonNull).map(RunwayVersion::new).max(Comparator.naturalOrder()).map(RunwayVersion::getAsString).orElse(null));
        }
        // Heap sizes, colors, icon url and debugging port are filled only when the client value is
        // null, so a blank client string blocks the server value here, unlike the hasValue checks
        // on other fields.
        if (hasValue(serverRunwayJournal.getHeapSize()) && (clientRunwayJournal.getHeapSize() == null)) {
            clientRunwayJournal.setHeapSize(serverRunwayJournal.getHeapSize());
        }
        if (hasValue(serverRunwayJournal.getInitialHeapSize()) && (clientRunwayJournal.getInitialHeapSize() == null)) {
            clientRunwayJournal.setInitialHeapSize(serverRunwayJournal.getInitialHeapSize());
        }
        if (hasValue(serverRunwayJournal.getStartClass()) && !hasValue(clientRunwayJournal.getStartClass())) {
            clientRunwayJournal.setStartClass(serverRunwayJournal.getStartClass());
        }
        if ((clientRunwayJournal.getBackgroundColor() == null) && hasValue(serverRunwayJournal.getBackgroundColor())) {
            clientRunwayJournal.setBackgroundColor(serverRunwayJournal.getBackgroundColor());
        }
        if ((clientRunwayJournal.getTextColor() == null) && hasValue(serverRunwayJournal.getTextColor())) {
            clientRunwayJournal.setTextColor(serverRunwayJournal.getTextColor());
        }
        if ((clientRunwayJournal.getIconUrl() == null) && hasValue(serverRunwayJournal.getIconUrl())) {
            clientRunwayJournal.setIconUrl(serverRunwayJournal.getIconUrl());
        }
        if ((clientRunwayJournal.getDebuggingPort() == null) && hasValue(serverRunwayJournal.getDebuggingPort())) {
            clientRunwayJournal.setDebuggingPort(serverRunwayJournal.getDebuggingPort());
        }
        if (hasValue(serverRunwayJournal.getAuthenticationUserName()) && !hasValue(clientRunwayJournal.getAuthenticationUserName())) {
            clientRunwayJournal.setAuthenticationUserName(serverRunwayJournal.getAuthenticationUserName());
        }
        if (hasValue(serverRunwayJournal.getAuthenticationPassword()) && !hasValue(clientRunwayJournal.getAuthenticationPassword())) {
            clientRunwayJournal.setAuthenticationPassword(serverRunwayJournal.getAuthenticationPassword());
        }
        // The port is copied only together with the host, so host and port always come from the
        // same journal.
        if (hasValue(serverRunwayJournal.getProxyHost()) && !hasValue(clientRunwayJournal.getProxyHost())) {
            clientRunwayJournal.setProxyHost(serverRunwayJournal.getProxyHost());
            clientRunwayJournal.setProxyPort(serverRunwayJournal.getProxyPort());
        }
        // A non-empty server list replaces the client's runtimes, and libraries below, completely,
        // together with its signature so list and signature stay matched.
        if (!serverRunwayJournal.getRuntimes().isEmpty()) {
            clientRunwayJournal.getRuntimes().clear();
            clientRunwayJournal.getRuntimes().addAll(serverRunwayJournal.getRuntimes());
            clientRunwayJournal.setRuntimesSignature(serverRunwayJournal.getRuntimesSignature());
        }
        if (!serverRunwayJournal.getLibraries().isEmpty()) {
            clientRunwayJournal.getLibraries().clear();
            clientRunwayJournal.getLibraries().addAll(serverRunwayJournal.getLibraries());
            clientRunwayJournal.setLibrariesSignature(serverRunwayJournal.getLibrariesSignature());
        }
        // Signed libraries are added without replacing existing ones; entries already present by
        // equals are skipped.
        if (!serverRunwayJournal.getSignedLibraries().isEmpty()) {
            merge(clientRunwayJournal.getSignedLibraries(), serverRunwayJournal.getSignedLibraries());
        }
        // VM parameters need the order-aware merge because some of them span two entries, while
        // templates and properties are merged by plain equals.
        mergeParameters(clientRunwayJournal.getParameters(), serverRunwayJournal.getParameters());
        merge(clientRunwayJournal.getPropertyTemplates(), serverRunwayJournal.getPropertyTemplates());
        merge(clientRunwayJournal.getProperties(), serverRunwayJournal.getProperties());
    }

    /**
     * Adds the entries of newList to originalList by argument type and logs each decision; a null
     * or empty newList, or a null originalList, leaves everything unchanged.
     */
    public static void mergeParameters(final List<RunwayAppParameter> originalList, List<RunwayAppParameter> newList) {
        if ((newList == null) || newList.isEmpty()) {
            return;
        }
        if (originalList == null) {
            return;
        }
        // Works on a copy so removing nulls and reading ahead do not change the caller's list.
        newList = new ArrayList<>(newList);
        newList.removeIf(Objects::isNull);
        // The loop index may also be advanced inside the body, when a two-part parameter consumes
        // the entry after it as its value.
        for (int curIndex = 0; curIndex < newList.size(); curIndex++) {
            final RunwayAppParameter currentParameter = newList.get(curIndex);
            // Entries without an argument and simple arguments are added only when no equal entry
            // exists yet.
            if (currentParameter.getArgument() == null) {
                if (originalList.contains(currentParameter)) {
                    LOGGER.atInfo().log("Not indexed vm-parameter '{}' was already found and will not be added a second time.", currentParameter);
                } else {
                    LOGGER.atInfo().log("Not indexed vm-parameter '{}' will be integrated.", currentParameter);
                    originalList.add(currentParameter);
                }
            } else if (currentParameter.getArgument().getType() == JavaExecutableVmArgumentType.SIMPLE_ARGUMENT) {
                if (originalList.contains(currentParameter)) {
                    LOGGER.atInfo().log("VM parameter '{}' (type {}) was already found and will not be added a second time.", currentParameter, currentParameter.getArgument().getType());
                } else {
                    LOGGER.atInfo().log("VM parameter '{}' (type {}) will be integrated.", currentParameter, currentParameter.getArgument().getType());
                    originalList.add(currentParameter);
                }
            } else if (currentParameter.getArgument().getType() == JavaExecutableVmArgumentType.PREFIX) {
                // Looks for an existing entry with the same argument object and overwrites its
                // value, so at most one entry per prefix argument is updated rather than appended.
                final RunwayAppParameter runwayAppParameter = originalList.stream().filter(x -> x.getArgument() == currentParameter.getArgument()).findFirst().orElse(null);
                if (runwayAppParameter != null) {
                    LOGGER.atInfo().log("VM parameter '{}' (type {}) was already found and will be changed to {}.", runwayAppParameter, currentParameter.getArgument().getType(), currentParameter);
                    runwayAppParameter.setValue(currentParameter.getValue());
                } else {
                    LOGGER.atInfo().log("VM parameter '{}' (type {}) will be integrated.", currentParameter, currentParameter.getArgument().getType());
                    originalList.add(currentParameter);
                }
            } else if (curIndex >= (newList.size() - 1)) {
                // A two-part parameter at the end of newList has no value entry to pair with, so
                // it is added alone unless already present.
                if (originalList.contains(currentParameter)) {
                    LOGGER.atWarn().log("VM parameter '{}' is a left alone 2 argument type, and the argument is already there", currentParameter);
                } else {
                    LOGGER.atWarn().log("VM parameter '{}' is a left alone 2 argument type, and the argument is not there, so I add it", currentParameter);
                    originalList.add(currentParameter);
                }
            } else {
                // Consumes the next entry as this parameter's value; the for-loop increment then
                // moves past both.
                curIndex++;
                final RunwayAppParameter nextParameter = newList.get(curIndex);
                // With fewer than two existing entries, no key and value pair can exist yet, so
                // the pair is appended without searching.
                if (originalList.size() < 2) {
                    LOGGER.atInfo().log("2 part VM parameter '{}' added, as no parameters already exist", currentParameter);
                    originalList.add(currentParameter);
                    originalList.add(nextParameter);
                } else {
                    // Example with original [X, K, V1] and new [K, V2]: a unique key overwrites to
                    // [X, K, V2], while the other two-part types append to [X, K, V1, K, V2].
                    if (currentParameter.getArgument().getType() == JavaExecutableVmArgumentType.UNIQUE_KEY_VALUE) {
                        // Only the first existing occurrence of the key, found by equals through
                        // indexOf, is considered.
                        final int alreadyExistingIndex = originalList.indexOf(currentParameter);
                        if (alreadyExistingIndex < 0) {
                            LOGGER.atDebug().log("Unique 2 part VM parameter '{}' with argument '{}' is not already there. Will be added.", currentParameter, nextParameter);
                            originalList.add(currentParameter);
                            originalList.add(nextParameter);
                        } else if (alreadyExistingIndex < (originalList.size() - 1)) {
                            // The entry right after the existing key is taken as its value and
                            // changed in place.
                            final RunwayAppParameter toReplaceParameter = originalList.get(alreadyExistingIndex + 1);
                            LOGGER.atDebug().log("Replacing 2 part VM parameter '{}' value '{}' with argument '{}'.", currentParameter, toReplaceParameter, nextParameter);
                            toReplaceParameter.setValue(nextParameter.getValue());
                        } else {
                            // The key is the last existing entry, so only the new value is
                            // appended, which places it right after that key.
                            LOGGER.atWarn().log("Could not replace the 2 part vm parameter {}, as the previous version did not have a value. Adding {}", currentParameter, nextParameter);
                            originalList.add(nextParameter);
                        }
                    } else {
                        // Checks each adjacent pair in the existing list; the pair is added only
                        // if the same key followed by the same value is not found.
                        boolean alreadyExists = false;
                        // The bound stops one short of the end so that curExistingIndex + 1 is
                        // always a valid index.
                        for (int curExistingIndex = 0; (curExistingIndex < (originalList.size() - 1)) && !alreadyExists; curExistingIndex++) {
                            final RunwayAppParameter currentExistingParameter = originalList.get(curExistingIndex);
                            if (currentExistingParameter.getArgument() == null) {
                                // Parameters without an argument do not start a 2 part parameter.
                            } else {
                                final RunwayAppParameter nextExistingParameter = originalList.get(curExistingIndex + 1);
                                if (currentParameter.equals(currentExistingParameter) && nextParameter.equals(nextExistingParameter)) {
                                    LOGGER.atDebug().log("2 part VM parameter '{}' with argument '{}' is already there.", currentParameter, nextParameter);
                                    alreadyExists = true;
                                }
                            }
                        }
                        // Duplicates are recognised only as whole pairs, so the same key with a
                        // different value is added again.
                        if (!alreadyExists) {
                            LOGGER.atDebug().log("2 part VM parameter '{}' with argument '{}' is not already there. Will be added.", currentParameter, nextParameter);
                            originalList.add(currentParameter);
                            originalList.add(nextParameter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends each new entry that originalList does not already contain by equals, keeping order;
     * a repeat inside newList is skipped once its first copy has been added.
     */
    private static <T> void merge(final List<T> originalList, final List<T> newList) {
        for (final T newValue : newList) {
            // contains is a linear search, so this merge is O(n·m).
            if (originalList.contains(newValue)) {
                continue;
            }
            originalList.add(newValue);
        }
    }

    /**
     * True only for a non-null string that still has characters after trimming, so "  " counts as
     * no value.
     */
    public static boolean hasValue(final String string) {
        return (string != null) && !string.trim().isEmpty();
    }

    /**
     * Sets the dates of the runway app object by the file properties of the inputFile.
     * Takes the creation time as the installation time.
     * Takes the last modified time as the last usage time.
     * Sets the inputFile in the storedAt parameter.
     *
     * @param runwayApp The program descriptor, for which we need the information
     * @param inputFile The file that stores the program information
     * @throws IOException If the file can't be read
     */
    public static void setDatesByFile(final RunwayApp runwayApp, final File inputFile) throws IOException {
        // Both timestamps come from one attribute read, so they describe the same state of the
        // file; a missing file makes this throw before the app is changed.
        final BasicFileAttributes fileAttributes = Files.readAttributes(inputFile.toPath(), BasicFileAttributes.class);
        runwayApp.setInitialInstallationTime(convertFileTime(fileAttributes.creationTime()));
        runwayApp.setLastUsageTime(convertFileTime(fileAttributes.lastModifiedTime()));
        runwayApp.setStoredAt(inputFile);
    }

    /**
     * Date keeps only millisecond precision, so finer parts of the file time are dropped.
     */
    private static Date convertFileTime(final FileTime fileTime) {
        return new Date(fileTime.toMillis());
    }

    /**
     * Parses the whole stream into a new RunwayApp through RunwaySaxHandler and throws on any
     * parser or I/O error.
     */
    public static RunwayApp unmarshalRunwayApp(final InputStream is) throws Exception {
        final RunwayApp returnValue = new RunwayApp();
        final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // External entities and DTDs are never loaded
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // setFeature throws when the parser does not support a feature, so the parser is never
        // created without these settings.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final SAXParser saxParser = saxParserFactory.newSAXParser();
        // Starts false and is handed to the handler as a mutable flag.
        final AtomicBoolean signedLibraryOrNot = new AtomicBoolean(false);
        // setInclude(false) drops a leading byte order mark so the parser sees the XML declaration
        // first; closing this stream also closes the caller's stream.
        try (final BOMInputStream bomInputStream = BOMInputStream.builder().setInputStream(is).setInclude(false)
                .get()) {
            saxParser.parse(bomInputStream,
                    new RunwaySaxHandler(returnValue, signedLibraryOrNot));
        }
        return returnValue;
    }

    /**
     * Appends ` name="value"` with the value escaped; e.g. "a<b" under key gives ` key="a&lt;b"`;
     * null values are skipped and the attribute name is written as given.
     */
    public static void attributeOut(final StringBuilder stringBuilder, final String attributeName, Object value) {
        if (value == null) {
            return;
        }
        // Enums are written by name() and numbers by toString(), so both end up in the String
        // branch below.
        if (value instanceof Enum) {
            value = ((Enum) value).name();
        }
        if (value instanceof Number) {
            value = value.toString();
        }
        // Values of any other type, Boolean for instance, produce no output at all.
        if (value instanceof String) {
            stringBuilder.append(" ").append(attributeName).append("=\"");
            appendEscapedAttributeValue(stringBuilder, (String) value);
            stringBuilder.append("\"");
        }
    }

    /**
     * Escapes the five XML special characters so the value cannot end the quoted attribute or
     * start markup.
     */
    private static void appendEscapedAttributeValue(final StringBuilder stringBuilder, final String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&':
                    stringBuilder.append("&amp;");
                    break;
                case '<':
                    stringBuilder.append("&lt;");
                    break;
                case '>':
                    stringBuilder.append("&gt;");
                    break;
                case '"':
                    stringBuilder.append("&quot;");
                    break;
                case '\'':
                    stringBuilder.append("&apos;");
                    break;
                // Line breaks and tabs become numeric references because an XML parser would turn
                // literal ones in an attribute value into spaces.
                case '\n':
                    stringBuilder.append("&#10;");
                    break;
                case '\r':
                    stringBuilder.append("&#13;");
                    break;
                case '\t':
                    stringBuilder.append("&#9;");
                    break;
                default:
                    stringBuilder.append(c);
            }
        }
    }

    /**
     * The whole document is built in memory before the file is opened; FileWriter then replaces
     * any existing content and writes UTF-8.
     */
    public static void marshalRunwayApp(final RunwayApp runwayApp, final File destination) throws Exception {
        final StringBuilder returnValue = new StringBuilder();
        runwayApp.toXmlString(returnValue);
        try (final FileWriter fileWriter = new FileWriter(destination, StandardCharsets.UTF_8))
        {
            fileWriter.write(returnValue.toString());
        }
    }

    public static void marshalRunwayApp(final RunwayApp runwayApp, final FileChannel destination) throws Exception {
        // Cut the file, so no old content stays behind the new one
        destination.truncate(0);
        // After truncating, the channel position is never beyond the new size, so writing starts
        // at the beginning of the file.
        final StringBuilder returnValue = new StringBuilder();
        runwayApp.toXmlString(returnValue);
        // Closing the writer flushes it and closes the stream, which in turn closes the caller's
        // channel.
        try
                (
                        OutputStream outputStream = Channels.newOutputStream(destination);
                        OutputStreamWriter fileWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            fileWriter.write(returnValue.toString());
        }
    }
}
