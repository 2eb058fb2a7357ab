/*
 * Clears runtime directories the same way as its parent, except that each root first gets a
 * deleted-marker file before its contents are listed and removed. Progress, the error handling and
 * the stop at the first failure match the parent.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.helper.FileAndDirectory;
import de.pelnovik.runway.helper.FileHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class ClearRuntimeDirectoryStep extends ClearCacheDirectoryStep {
    public ClearRuntimeDirectoryStep(ProcessingTask parentTask, String typeOfCache, File... filesAndDirectoriesToClear) {
        super(parentTask, typeOfCache, filesAndDirectoriesToClear);
    }
    // same as ClearCacheDirectoryStep but in addition first writing the deleted marker file...
    @Override
    public void doStep() {
        for (Path rootPath : filesAndDirectoriesToClear) {
            try {
                FileAndDirectory fileAndDirectory = new FileAndDirectory(rootPath);
                // The marker is written before the listing is taken and before anything in the
                // root is deleted.
                fileAndDirectory.addDeletedMarkerFile();
                List<Path> files = fileAndDirectory.completeList();
                FileHelper.deleteAllFiles(files, true);
                setCurValue(getCurValue()+1);
            } catch (Exception e) {
                setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", rootPath), e);
                // Returning skips the finished status, so later roots keep their files.
                return;
            }
        }
        setStatusToFinished();
    }
}
