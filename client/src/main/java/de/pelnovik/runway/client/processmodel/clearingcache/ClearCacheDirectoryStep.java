/*
 * Deletes a set of files and directory trees as a processing step that reports progress. Each pass
 * walks the given roots and collects every existing entry into a FileAndDirectory. It then deletes
 * the files, then the directories, and walks again to see what is left. If entries still remain
 * after the third pass, the step ends in error with the first remaining path and the first
 * deletion failure of that pass.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.client.processmodel.ProcessingTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClearCacheDirectoryStep extends ProcessingStep<ProcessingTask> {

    private static final Logger LOGGER = LogManager.getLogger(ClearCacheDirectoryStep.class);

    /**
     * Roots as passed by the caller; they are walked again on every pass, so entries that appear
     * or vanish between passes are picked up.
     */
    private final File[] filesAndDirectoriesToClear;
    /**
     * First IOException of the current pass, reset when each pass starts and handed to the error
     * status when the final pass still leaves entries.
     */
    private IOException lastDeletionException = null;

    public ClearCacheDirectoryStep(ProcessingTask parentTask, String typeOfCache, File... filesAndDirectoriesToClear) {
        super(parentTask, Translator.translate("runway.taskdesc.Clearing_X", typeOfCache), Translator.translate("runway.msg.Files"), 1);
        this.filesAndDirectoriesToClear = filesAndDirectoriesToClear;
    }

    private FileAndDirectory calcFilesToDelete() {

        FileAndDirectory returnValue = new FileAndDirectory();

        Arrays.stream(filesAndDirectoriesToClear)
                .forEach(x -> addFilesAndDirectoryToList(x, returnValue));

        // The maximum is recomputed on every walk as entries plus one; for example, a root
        // directory holding one file and one subdirectory with one file gives 4 entries and a
        // maximum of 5.
        maxValueProperty().set(returnValue.size() + 1);
        return returnValue;
    }

    @Override
    public void doStep() {
        FileAndDirectory fileAndDirectory = calcFilesToDelete();
        int round;

        // The loop is skipped when nothing exists; otherwise the check after each walk ends the
        // step at the latest on the third pass that leaves entries.
        for (round = 1; !fileAndDirectory.isEmpty(); round++) {
            lastDeletionException = null;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Deleting files " + fileAndDirectory.toFileList());
            }

            // Delete each file, but catch the IO exceptions
            fileAndDirectory.filesToDelete
                    .forEach(this::deleteFile);

            // Delete each directory, but catch the IO exceptions
            fileAndDirectory.directoriesToDelete
                    .forEach(this::deleteFile);

            // If files or directories need to be deleted, the parents directory will not be deleted
            // in the first pass. Therefore, assume in the average case after two passes all files are deleted.
            fileAndDirectory = calcFilesToDelete();

            // Empty to delete list means we were successful
            if (fileAndDirectory.isEmpty()) {
                setStatusToFinished();
            }
            // Okay, here we got an error probably
            else if (round > 2) {
                // Reports only the first path still present, with files listed before directories,
                // together with the first exception from this pass.
                setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", fileAndDirectory.completeList().get(0).getAbsolutePath()), lastDeletionException);
                return;
            }

        }

        setStatusToFinished();
    }

    /**
     * Files.delete fails on a directory that still has content; the failure is logged and the
     * first one is kept, so the pass goes on with the rest. An entry that has already vanished
     * still counts toward progress.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {
                Files.delete(file.toPath());
            }
            setCurValue(getCurValue() + 1);
        } catch (IOException e) {
            // Save the exception if it happened the first time
            if (lastDeletionException == null) {
                lastDeletionException = e;
            }
            LOGGER.warn(() -> "Could not delete file '" + file.getAbsolutePath() + "'", e);
        }
    }

    /**
     * Depth-first walk that adds each entry before its children; because add inserts at the front,
     * children end up ahead of their parent, so nested directories are deleted first.
     */
    private void addFilesAndDirectoryToList(File file, FileAndDirectory filesToDelete) {
        if (!file.exists()) {
            return;
        }
        filesToDelete.add(file);

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {
                    addFilesAndDirectoryToList(subFile, filesToDelete);
                }
            }
        }
    }

    protected static class FileAndDirectory {
        final List<File> filesToDelete = new ArrayList<>();
        final List<File> directoriesToDelete = new ArrayList<>();

        public int size() {
            return filesToDelete.size() + directoriesToDelete.size();
        }

        protected void add(File fileOrDirectory) {
            // Inserting at index 0 reverses the walk order, and the contains check drops
            // duplicates when one root lies inside another.
            if (fileOrDirectory.isDirectory() && !directoriesToDelete.contains(fileOrDirectory)) {
                directoriesToDelete.add(0, fileOrDirectory);
            } else if (fileOrDirectory.isFile() && !filesToDelete.contains(fileOrDirectory)) {
                filesToDelete.add(0, fileOrDirectory);
            }
        }

        public boolean isEmpty() {
            return filesToDelete.isEmpty() && directoriesToDelete.isEmpty();
        }

        public List<File> completeList() {
            ArrayList<File> completeList = new ArrayList<>(filesToDelete);
            completeList.addAll(directoriesToDelete);
            return completeList;
        }

        public String toFileList() {
            List<File> completeList = completeList();
            // Sorting by path affects only the debug log, not the deletion order.
            completeList.sort(Comparator.comparing(File::getAbsolutePath));
            return completeList.stream()
                    .map(File::getAbsolutePath)
                    .collect(Collectors.joining(","));
        }
    }
}
