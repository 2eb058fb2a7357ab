/*
 * Static file utilities for listing, tail reading, appending, delete marker files and deletion.
 * deleteFile removes one path, locking a regular file through LockingHelper first, and reports the
 * outcome to optional callbacks instead of throwing. deleteWholeDirectoryTree feeds every path of
 * a tree to deleteFile, deepest paths first. deleteAllFiles removes a given set of paths,
 * optionally under locks held for the whole run, and throws an IOException naming the path that
 * failed. Several other methods log and swallow their failures or turn them into return values.
 */
package de.pelnovik.runway.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileHelper {
    private static final Logger LOGGER = LogManager.getLogger(FileHelper.class);
    /**
     * This is a byte count: readLastPortionOfFile reads at most about this many bytes from the end
     * of a file.
     */
    private static final long MAX_PORTION_SIZE_OF_FILE = 200_000; //200kB
    /**
     * Name of the empty marker file that addDeleteMarkerFile creates inside a runtime directory.
     */
    public static final String DELETED_MARKER_FILENAME = "DELETED";

    private FileHelper() {
    }

    /**
     * Appends using the FileWriter's default charset and creates the file if it is missing. On any
     * failure the text is lost and only an error is logged, so the caller never learns of it.
     */
    public static void appendToFile(Path file, String aContent) {
        try (FileWriter fileWriter = new FileWriter(file.toFile(), true)) {
            fileWriter.write(aContent);
        } catch (Exception e) {
            LOGGER.atError().log("Could not write to file {}", file::toAbsolutePath);
        }
    }

    public static List<File> listFiles(File directory, boolean onlyDirectories) {
        // A null, missing or non-directory argument gives an empty mutable list rather than null.
        if (directory == null || !directory.isDirectory())
            return new ArrayList<>();
        File[] files;
        if (onlyDirectories) {
            files = directory.listFiles(File::isDirectory);
        } else {
            files = directory.listFiles();
        }
        // File.listFiles returns null on an I/O error, and both that case and an empty directory
        // give an empty list.
        if (files == null || files.length == 0)
            return new ArrayList<>();
        return Arrays.stream(files).sorted().collect(Collectors.toList());
    }

    public static List<Path> listFiles(Path directory, boolean onlyDirectories) throws IOException {
        // Unlike the File overload, this one throws when listing fails. Only a null or
        // non-directory argument gives an empty list.
        if (directory == null || !Files.isDirectory(directory))
            return new ArrayList<>();
        // Files.list keeps the directory open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> list = Files.list(directory)) {
            if (onlyDirectories) {
                return list.filter(candidate -> Files.isDirectory(candidate)).sorted().collect(Collectors.toList());
            }
            return list.sorted().collect(Collectors.toList());
        }
    }

    public static String readLastPortionOfFile(File file) {
        // For a 500,000 byte file the start offset is 300,000, so the last 200,000 bytes are read.
        // A file of 200,000 bytes or less is read from offset 0, and its first line is kept.
        long fileLength = file.length();
        long fileLengthToRead = 0L;
        if (fileLength > MAX_PORTION_SIZE_OF_FILE) {
            fileLengthToRead = fileLength - MAX_PORTION_SIZE_OF_FILE;
        }
        StringBuilder returnValue = new StringBuilder();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(fileLengthToRead);
            String rowInFile = raf.readLine();
            if (fileLengthToRead != 0) {
                //first, probably partial row is skipped when we don't start from the beginning of the file
                rowInFile = raf.readLine();
            }
            while (rowInFile != null) {
                //readLine turns each byte into one char; the bytes are decoded again as UTF-8
                returnValue.append(new String(rowInFile.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
                rowInFile = raf.readLine();
            }
        } catch (IOException e) {
            // Read errors, including a missing file, come back as this message text instead of an
            // exception, so callers cannot tell it apart from file content.
            return "Could not read file '" + file.getAbsolutePath() + "'";
        }
        return returnValue.toString();
    }

    public static void deleteWholeDirectoryTree(Path file, Consumer<Path> onSuccessfulDeletion, Consumer<IOException> exceptionConsumer) {
        // A null or missing path returns at once without calling either consumer.
        if (file == null || !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
        //reverseOrder, because inner files have to be deleted before the parent directory
        try (Stream<Path> pathsToDeleteStream = Files.walk(file).sorted(Comparator.reverseOrder())) {
            // Each path goes through deleteFile, which catches its own failure and reports it, so
            // the walk keeps going. A directory whose children could not be removed then fails as
            // not empty.
            pathsToDeleteStream.forEach(pathToDelete -> deleteFile(pathToDelete, onSuccessfulDeletion, exceptionConsumer));
        } catch (IOException e) {
            // Only a failure to walk the tree lands here, and it is passed to exceptionConsumer
            // when one is given.
            LOGGER.atWarn().withThrowable(e).log("Could not walk through directory {} for deletion.", file);
            if (exceptionConsumer != null) {
                exceptionConsumer.accept(e);
            }
        }
    }

    public static FileOutputStream lockAndOpenToWrite(File file) throws IOException {
        // The caller owns the returned stream and must close it.
        return new LockedFileOutputStream(file);
    }

    /**
     * Null or empty input does nothing, and paths that do not exist are skipped. Regular files may
     * be locked first. Then every non-directory is deleted, then the directories, and the first
     * IOException stops the run, leaving later paths untouched.
     */
    public static void deleteAllFiles(Collection<Path> files, boolean withLocking) throws IOException {
        if (files == null || files.isEmpty()) return;
        Map<Path, FileLockRelease> allLocks = new HashMap<>();
        Path currentProcessedFile = null;
        try {
            List<Path> existingFiles = files.stream().filter(x -> x != null && Files.exists(x)).collect(Collectors.toList());
            Set<Path> allFiles = existingFiles.stream().filter(candidate -> Files.isRegularFile(candidate)).collect(Collectors.toSet());

            if (withLocking) {
                // Locks are taken on every regular file before the first deletion and are held
                // until the finally block.
                for (Path file : allFiles) {
                    currentProcessedFile = file;
                    allLocks.put(file, LockingHelper.awaitLock(file, StandardOpenOption.WRITE));
                }
            }

            //first files
            allFiles = existingFiles.stream().filter(x -> !Files.isDirectory(x)).collect(Collectors.toSet());
            for (Path file : allFiles) {
                LOGGER.atInfo().log("Deleting file {}", file);
                currentProcessedFile = file;
                Files.delete(file);
            }

            //then directories
            for (Path file : existingFiles.stream()
                    .filter(candidate -> Files.isDirectory(candidate))
                    .sorted(Comparator.comparingInt((Path path) -> path.toAbsolutePath().toString().length()).reversed())
                    .collect(Collectors.toList())) {
                // Directories go longest absolute path first: with both /a/b/c and /a/b given,
                // /a/b/c (6 characters) is deleted before /a/b (4). A directory still holding
                // entries that are not in the list fails as not empty.
                LOGGER.atInfo().log("Deleting directory {}", file);
                currentProcessedFile = file;
                Files.delete(file);
            }
        } catch (IOException e) {
            // currentProcessedFile names the path being locked or deleted when the error hit, and
            // the message of the new exception depends on that path's state now.
            LOGGER.atWarn().withThrowable(e).log("Could not delete file {}", currentProcessedFile);
            if (!Files.exists(currentProcessedFile)) {
                throw new IOException("Could not delete file " + currentProcessedFile + " as it does not exist.", e);
            } else if (Files.isDirectory(currentProcessedFile)) {
                // For a directory, the message lists its remaining entries joined by semicolons,
                // to show why it could not be removed.
                String directoryContent = "";
                try (Stream<Path> subPaths = Files.list(currentProcessedFile)) {
                    directoryContent = subPaths.map(x -> x.getFileName().toString()).collect(Collectors.joining(";"));
                }
                throw new IOException("Could not delete directory " + currentProcessedFile + ". It contains the following files/directories : " + directoryContent, e);
            } else throw new IOException("Could not delete file " + currentProcessedFile + ".", e);
        } finally {
            // Every lock taken is released, even after a failure. A failing release is only logged
            // and does not hide the exception being thrown.
            for (Map.Entry<Path, FileLockRelease> pathFileLockReleaseEntry : allLocks.entrySet()) {
                try {
                    pathFileLockReleaseEntry.getValue().close();
                } catch (Exception e) {
                    LOGGER.atWarn().withThrowable(e).log("Could not release lock on file {} after mass deletion", () -> pathFileLockReleaseEntry.getKey());
                }
            }
        }
    }

    /**
     * Never throws IOException: success goes to onSuccessfulDeletion and failures go to
     * exceptionConsumer, each only when non-null. A null path returns without calling either.
     */
    public static void deleteFile(Path file, Consumer<? super Path> onSuccessfulDeletion, Consumer<? super IOException> exceptionConsumer) {
        try {
            if (file == null) {
                return;
            }
            if (Files.isRegularFile(file)) {
                // The write lock is held only around the delete and is released by
                // try-with-resources right after it.
                try (FileLockRelease ignored = LockingHelper.awaitLock(file, StandardOpenOption.WRITE)) {
                    Files.delete(file);
                }
                LOGGER.atDebug().log("Successfully deleted file {}", file);
            } else {
                // Directories and other non-regular paths are deleted without a lock, and
                // Files.delete fails on a directory that is not empty.
                if (Files.exists(file)) {
                    Files.delete(file);
                    LOGGER.atDebug().log("Successfully deleted directory {}", file);
                } else {
                    // A path that is already gone still counts as success and reaches
                    // onSuccessfulDeletion.
                    LOGGER.atDebug().log("File {} was already deleted", file);
                }
            }
            if (onSuccessfulDeletion != null) {
                onSuccessfulDeletion.accept(file);
            }
        } catch (IOException e) {
            LOGGER.atWarn().withThrowable(e).log("Could not delete file {}", file);
            if (exceptionConsumer != null) {
                exceptionConsumer.accept(e);
            }
        }
    }

    public static boolean isJavaExecutable(Path file) {
        if (file == null) return false;
        if (Files.isDirectory(file)) return false;
        // Path.endsWith matches whole name elements, so /jdk/bin/java and /jdk/bin/java.exe match
        // but /bin/myjava does not. The file need not exist.
        return file.endsWith("java.exe") || file.endsWith("java");
    }

    public static void addDeleteMarkerFileNoException(Path runtimeDirectory) {
        try {
            // Same as addDeleteMarkerFile, but a failure is only logged as a warning.
            FileHelper.addDeleteMarkerFile(runtimeDirectory);
        } catch (IOException e) {
            LOGGER.atWarn().withThrowable(e).log("Could not add delete marker file in directory " + runtimeDirectory);
        }
    }

    public static Path addDeleteMarkerFile(Path runtimeDirectory) throws IOException {
        // Returns null when the argument is not an existing directory, so no marker is made.
        if (!Files.isDirectory(runtimeDirectory)) return null;
        Path fileDeleteMarker = runtimeDirectory.resolve(DELETED_MARKER_FILENAME);
        // An existing marker is kept and its path returned, so repeated calls give the same
        // result.
        if (!Files.exists(fileDeleteMarker)) {
            Files.createFile(fileDeleteMarker);
        }
        return fileDeleteMarker;
    }
}
