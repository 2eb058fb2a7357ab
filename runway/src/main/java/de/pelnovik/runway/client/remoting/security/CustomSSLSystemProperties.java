/*
 * Turns the trust-store and key-store choices of RunwaySettingsManager into javax.net.ssl system
 * property pairs. The result can be returned as a map, rendered as -D command-line arguments, or
 * written into the running JVM. Trust and key stores are decided independently, and for each one
 * the Windows store choice takes precedence over a custom file.
 */
package de.pelnovik.runway.client.remoting.security;

import de.pelnovik.runway.client.manager.RunwaySettingsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class CustomSSLSystemProperties {
    private CustomSSLSystemProperties() {

    }

    public static Map<String, String> forSettings() {
        Map<String, String> result = new HashMap<>();
        // The Windows store needs both provider and type, whereas a custom file only needs its
        // path.
        if (RunwaySettingsManager.INSTANCE.isTrustStoreFromMicrosoft()) {
            result.put("javax.net.ssl.trustStoreProvider", "SunMSCAPI");
            result.put("javax.net.ssl.trustStoreType", "Windows-ROOT");
        } else if (RunwaySettingsManager.INSTANCE.isCustomTrustStore()) {
            result.put("javax.net.ssl.trustStore", RunwaySettingsManager.INSTANCE.composeCustomTrustStoreFile().getAbsolutePath());
            // type of Trust Store and all passwords are always derived from system properties, so no need to do it here
        }
        if (RunwaySettingsManager.INSTANCE.isKeyStoreFromMicrosoft()) {
            result.put("javax.net.ssl.keyStoreProvider", "SunMSCAPI");
            result.put("javax.net.ssl.keyStoreType", "Windows-MY");
        } else if (RunwaySettingsManager.INSTANCE.isCustomKeyStore()) {
            result.put("javax.net.ssl.keyStore", RunwaySettingsManager.INSTANCE.composeCustomKeyStoreFile().getAbsolutePath());
            // type of Key Store and all passwords are always derived from system properties, so no need to do it here
        }
        return result;
    }

    public static List<String> forSettingsForCmdLine() {
        // Each entry becomes one argument, such as "-Djavax.net.ssl.trustStore=/home/u/trust.jks".
        // Values are not quoted, and the order follows the HashMap.
        return forSettings().entrySet().stream()
                .map(e -> "-D" + e.getKey() + "=" + e.getValue())
                .collect(Collectors.toList());
    }

    public static void apply() {
        // Properties that the current settings do not produce are cleared first, so switching from
        // the Windows store to a custom file leaves no stale provider or type behind. Password
        // properties are not in this list and stay untouched.
        List<String> allProperties = List.of("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreProvider", "javax.net.ssl.trustStoreType",
                "javax.net.ssl.keyStore", "javax.net.ssl.keyStoreProvider", "javax.net.ssl.keyStoreType");
        Map<String, String> properties = forSettings();
        allProperties.stream()
                .filter(p -> ! properties.containsKey(p))
                .forEach(System::clearProperty);
        properties.forEach(System::setProperty);
    }
}
