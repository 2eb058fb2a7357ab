/*
 * Removes empty directories from the library cache directory that RunwaySettingsManager supplies.
 * Deeper paths are handled first, so a parent that becomes empty once its children are deleted is
 * removed in the same pass.
 */
package de.pelnovik.runway.client.manager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JavaLibraryManager implements AbstractManager<JavaLibraryManager> {

    public static final JavaLibraryManager INSTANCE = new JavaLibraryManager();

    private JavaLibraryManager() {
        // private ctor
    }

    public void cleanLibraryFolders() {
        File file = RunwaySettingsManager.INSTANCE.composeLibCacheDirectory();
        // Delete all empty directories
        try(Stream<Path> allFilesStream = Files.walk(file.toPath())) {
            for (Path curPath : allFilesStream
                    // Only directories
                    .filter(Files::isDirectory)
                    // Be first for the deepest level
                    .sorted(Comparator.comparingInt((Path path) -> path.toAbsolutePath().toString().length()).reversed())
                    .collect(Collectors.toList())) {
                try (Stream<Path> fileList = Files.list(curPath)) {
                    if (fileList.findAny().isEmpty()) {
                        Files.delete(curPath);
                    }
                }
            }
        } catch (IOException e) {
            // The first IOException ends the whole pass, and any directories not yet handled stay
            // until the next call.
            logger().atWarn().withThrowable(e).log("Could not remove empty library directory");
        }
    }

    @Override
    public Class<JavaLibraryManager> managerClass() {
        return JavaLibraryManager.class;
    }
}
