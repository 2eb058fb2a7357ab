/*
 * Packs a directory tree into a zip archive. The walk first collects the regular files, and only
 * then is the archive opened; each file becomes one entry named by its path relative to the
 * directory.
 */
package de.pelnovik.runway.client.helper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    private ZipHelper() {
    }

    /**
     * Writes every file below the directory into the zip file, with entry names relative to the
     * directory.
     */
    public static void zipDirectory(Path directory, Path zipFile) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(directory)) {
            // Directories are skipped, so an empty directory gets no entry. Sorting keeps the
            // entry order the same from run to run.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream outputStream = Files.newOutputStream(zipFile);
             ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            for (Path file : files) {
                // Backslash separators become '/', so on Windows "sub\a.txt" is stored as
                // "sub/a.txt".
                zipOutputStream.putNextEntry(new ZipEntry(directory.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
    }
}
