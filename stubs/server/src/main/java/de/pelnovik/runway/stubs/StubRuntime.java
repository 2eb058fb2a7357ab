// Stands in for the Java runtimes a publisher offers: a jlink'ed runtime of the JDK running this code,
// zipped the way DownloadJavaRuntimeStep unpacks it, made once and cached.
package de.pelnovik.runway.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The zip holds the runtime home's content with paths relative to it ("bin/java", "lib/modules",
 * directory entries included; under "Contents/Home/" on macOS, as the launcher expects there).
 * Zip entries carry no file modes: the launcher itself makes files under bin/ executable.
 * <p>
 * Cache: {@code <java.io.tmpdir>/runway-stubs/runtime-<java.version>-<hash>.zip}, the hash over
 * java.home, the module list and the prefix; the folder can be changed with the system property
 * {@value #CACHE_DIR_PROPERTY}. Made with jlink's ToolProvider (or $java.home/bin/jlink).
 */
public final class StubRuntime {

    public static final String CACHE_DIR_PROPERTY = "runway.stubs.cache";

    /**
     * What the sample app (JMX over RMI: management, rmi, naming incl. the rmi: JNDI provider),
     * the launcher's JMX check (jdk.management.agent), its analysis tools (jcmd, jstack, jmap, jfr),
     * the QF-Test agent (java.instrument) and the debugging port (jdwp) need.
     */
    public static final List<String> MODULES = List.of(
            "java.base", "java.logging", "java.xml", "java.naming", "java.instrument",
            "java.management", "java.management.rmi", "java.rmi", "jdk.naming.rmi",
            "jdk.management", "jdk.management.agent", "jdk.attach", "jdk.jcmd",
            "jdk.jfr", "jdk.management.jfr", "jdk.jdwp.agent",
            "jdk.crypto.ec", "jdk.zipfs", "jdk.unsupported");

    private StubRuntime() {
    }

    /** Folder name of the runtime in the launcher, e.g. "jre-17.0.15". */
    public static String versionName() {
        return "jre-" + System.getProperty("java.version");
    }

    /** Returns the cached runtime zip, making it first if needed (takes a while once). */
    public static synchronized Path zip() throws IOException {
        String prefix = SampleAppPublisher.currentOs() == de.pelnovik.runway.model.OperatingSystemEnum.macos ? "Contents/Home/" : "";
        String key = System.getProperty("java.home") + "|" + MODULES + "|" + prefix;
        Path cacheDir = Path.of(System.getProperty(CACHE_DIR_PROPERTY, Path.of(System.getProperty("java.io.tmpdir"), "runway-stubs").toString()));
        Path zip = cacheDir.resolve("runtime-" + System.getProperty("java.version") + "-" + Integer.toHexString(key.hashCode()) + ".zip");
        if (Files.isRegularFile(zip)) {
            return zip;
        }
        Files.createDirectories(cacheDir);
        Path work = Files.createTempDirectory(cacheDir, "jlink-");
        try {
            Path image = work.resolve("image");
            jlink(image);
            Path tmpZip = work.resolve("runtime.zip");
            zipDirectory(image, prefix, tmpZip);
            // another process may have finished first; either file is fine
            Files.move(tmpZip, zip, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            deleteTree(work);
        }
        return zip;
    }

    private static void jlink(Path output) throws IOException {
        List<String> args = List.of("--add-modules", String.join(",", MODULES),
                "--strip-debug", "--no-header-files", "--no-man-pages",
                "--output", output.toString());
        Optional<ToolProvider> tool = ToolProvider.findFirst("jlink");
        if (tool.isPresent()) {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
            int rc = tool.get().run(out, out, args.toArray(new String[0]));
            if (rc != 0) {
                throw new IOException("jlink failed (" + rc + "): " + log.toString(StandardCharsets.UTF_8));
            }
            return;
        }
        Path jlink = Path.of(System.getProperty("java.home"), "bin", isWindows() ? "jlink.exe" : "jlink");
        List<String> cmd = new ArrayList<>();
        cmd.add(jlink.toString());
        cmd.addAll(args);
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("jlink failed: " + log);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running jlink", e);
        }
    }

    /** Zips dir's content, sorted, with directory entries and a fixed time, so the bytes repeat. */
    static void zipDirectory(Path dir, String prefix, Path zip) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.filter(p -> !p.equals(dir)).sorted(Comparator.comparing(p -> dir.relativize(p).toString().replace('\\', '/'))).toList();
        }
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            List<String> prefixDirs = new ArrayList<>();
            for (int i = prefix.indexOf('/'); i > 0; i = prefix.indexOf('/', i + 1)) {
                prefixDirs.add(prefix.substring(0, i + 1));
            }
            for (String prefixDir : prefixDirs) {
                putEntry(zos, prefixDir, null);
            }
            for (Path path : paths) {
                String name = prefix + dir.relativize(path).toString().replace('\\', '/');
                if (Files.isDirectory(path)) {
                    putEntry(zos, name + "/", null);
                } else {
                    putEntry(zos, name, path);
                }
            }
        }
    }

    private static void putEntry(ZipOutputStream zos, String name, Path file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(SampleAppPublisher.FIXED_TIME);
        zos.putNextEntry(entry);
        if (file != null) {
            Files.copy(file, zos);
        }
        zos.closeEntry();
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }
}
