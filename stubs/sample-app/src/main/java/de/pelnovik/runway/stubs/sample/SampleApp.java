// Stands in for a real application that Runway downloads and starts as a child JVM.
package de.pelnovik.runway.stubs.sample;

import de.pelnovik.runway.applicationlib.RunwayCommandsRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Prints a start line, registers a Runway command listener (only when RUNWAY_RMI_PORT is set,
 * as the launcher does), writes a marker file whose path comes from the journal's system property
 * {@value #MARKER_PROPERTY}, and then stays alive until it gets the command "quit" or is killed.
 * <p>
 * Marker file: one "key=value" line each for the marker property, the VM-parameter property
 * {@value #VM_PARAMETER_PROPERTY}, the template property {@value #GREETING_PROPERTY},
 * RUNWAY_RMI_PORT, the listener state and the texts found in the signed and the pack200 library.
 * It is written to a temporary file first and then moved, so a reader never sees half of it.
 */
public final class SampleApp {

    public static final String MARKER_PROPERTY = "runway.sample.marker";
    public static final String VM_PARAMETER_PROPERTY = "runway.sample.vmparam";
    public static final String GREETING_PROPERTY = "runway.sample.greeting";
    public static final String RMI_PORT_PROPERTY = "RUNWAY_RMI_PORT";
    /** Resource inside the signed library the server publishes. */
    public static final String SIGNED_LIBRARY_RESOURCE = "de/pelnovik/runway/stubs/signed-library.txt";
    /** Resource inside the pack200 library the server publishes. */
    public static final String PACKED_LIBRARY_RESOURCE = "de/pelnovik/runway/stubs/packed-library.txt";
    public static final String START_LINE = "SAMPLE-APP started";
    public static final String QUIT_COMMAND = "quit";

    private SampleApp() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println(START_LINE + " args=" + String.join(" ", args));
        if (System.getProperty(GREETING_PROPERTY) != null) {
            System.out.println(System.getProperty(GREETING_PROPERTY));
        }
        CountDownLatch quit = new CountDownLatch(1);

        String listenerState;
        if (System.getProperty(RMI_PORT_PROPERTY) == null) {
            listenerState = "not registered (no " + RMI_PORT_PROPERTY + ")";
        } else {
            try {
                RunwayCommandsRegistry.addListener((command, arguments) -> {
                    System.out.println("COMMAND " + command + " " + new TreeMap<>(arguments == null ? Map.of() : arguments));
                    System.out.flush();
                    if (QUIT_COMMAND.equals(command)) {
                        quit.countDown();
                    }
                    return "sample-app received " + command;
                });
                listenerState = "registered";
            } catch (Exception e) {
                listenerState = "failed: " + e;
            }
        }
        System.out.println("listener " + listenerState);

        String marker = System.getProperty(MARKER_PROPERTY);
        if (marker != null && !marker.isEmpty()) {
            List<String> lines = new ArrayList<>();
            lines.add(MARKER_PROPERTY + "=" + marker);
            lines.add(VM_PARAMETER_PROPERTY + "=" + System.getProperty(VM_PARAMETER_PROPERTY));
            lines.add(GREETING_PROPERTY + "=" + System.getProperty(GREETING_PROPERTY));
            lines.add(RMI_PORT_PROPERTY + "=" + System.getProperty(RMI_PORT_PROPERTY));
            lines.add("listener=" + listenerState);
            lines.add("signed-library=" + readResource(SIGNED_LIBRARY_RESOURCE));
            lines.add("packed-library=" + readResource(PACKED_LIBRARY_RESOURCE));
            Path markerFile = Path.of(marker).toAbsolutePath();
            Path tmp = markerFile.resolveSibling(markerFile.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            Files.move(tmp, markerFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            System.out.println("marker written to " + markerFile);
        } else {
            System.out.println("no " + MARKER_PROPERTY + " given, no marker written");
        }
        System.out.flush();

        quit.await();
        System.out.println("SAMPLE-APP quits");
        System.out.flush();
        // give the JMX answer to "quit" a moment to reach the launcher
        Thread.sleep(200);
        System.exit(0);
    }

    private static String readResource(String name) {
        try (InputStream in = SampleApp.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? "missing" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "unreadable: " + e;
        }
    }
}
