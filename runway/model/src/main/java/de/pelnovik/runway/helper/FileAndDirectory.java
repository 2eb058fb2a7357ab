/*
 * Collects every path under a root into a deletion order: files first, with Java executables at
 * the front, then directories from deepest to shallowest. completeList gives that combined order,
 * and addDeletedMarkerFile adds a marker file that is deleted after all directories except the
 * last one.
 */
package de.pelnovik.runway.helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileAndDirectory {
    private final Path rootFile;
    final List<Path> filesToDelete = new ArrayList<>();
    final List<Path> directoriesToDelete = new ArrayList<>();

    public int size()
    {
        return filesToDelete.size() + directoriesToDelete.size();
    }

    /**
     * A null or missing root leaves both lists empty. Files.walk visits the root first, so a root
     * directory always ends up last in directoriesToDelete.
     */
    public FileAndDirectory(Path rootFile) throws IOException {
        this.rootFile = rootFile;
        if (rootFile == null || !Files.exists(rootFile))
            return;
        try (Stream<Path> walk = Files.walk(rootFile)) {
            walk.forEach(x -> {
                if (Files.isDirectory(x))
                    directoriesToDelete.add(0, x); //just to be sure, that the list is from deeper directory levels to top directory levels
                else
                    filesToDelete.add(x);
            });
            sortJavaExecutablesFirst();
        }
    }

    public boolean isEmpty()
    {
        return filesToDelete.isEmpty() && directoriesToDelete.isEmpty();
    }

    /**
     * Files for which FileHelper.isJavaExecutable holds are moved to the front, keeping their
     * relative order; with none, the addAll inserts nothing.
     */
    private void sortJavaExecutablesFirst() {
        List<Path> executables = filesToDelete.stream().filter(FileHelper::isJavaExecutable).collect(Collectors.toList());
        if (!executables.isEmpty()) {
            filesToDelete.removeAll(executables);
        }
        filesToDelete.addAll(0, executables);
    }

    /**
     * Returns a new list, so changing it does not affect this instance.
     */
    public List<Path> completeList() {
        ArrayList<Path> completeList = new ArrayList<>(filesToDelete);
        completeList.addAll(directoriesToDelete);
        return completeList;
    }

    /**
     * The marker goes just before the last directory. With directories [a/b, a, root] it is
     * inserted at index 2, giving [a/b, a, marker, root]; with no directories it goes at index 0.
     */
    public void addDeletedMarkerFile() throws IOException {
        Path deleteMarkerFile = FileHelper.addDeleteMarkerFile(rootFile);
        if (deleteMarkerFile != null) {
            filesToDelete.remove(deleteMarkerFile);
            directoriesToDelete.add(
                    Math.max(0, directoriesToDelete.size() - 1),
                    deleteMarkerFile
            );

        }
    }

}
