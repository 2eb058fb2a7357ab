/*
 * Deletes each given file or directory tree in turn, raising progress by one per root. It stops at
 * the first failing root with an error status that names that path. A null array gives an empty
 * list and a maximum of 0, so the step finishes at once.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingStep;
import de.pelnovik.runway.client.processmodel.ProcessingTask;
import de.pelnovik.runway.helper.FileAndDirectory;
import de.pelnovik.runway.helper.FileHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ClearCacheDirectoryStep extends ProcessingStep<ProcessingTask> {
	/**
	 * Protected so that subclasses can loop over the same roots.
	 */
	protected List<Path> filesAndDirectoriesToClear;

	public ClearCacheDirectoryStep(ProcessingTask parentTask, String typeOfCache, File ... filesAndDirectoriesToClear) {
		// Maximum is the number of roots, or 0 when the array is null.
		super(parentTask, Translator.translate("runway.taskdesc.Clearing_X", typeOfCache), Translator.translate("runway.unit.files"), filesAndDirectoriesToClear==null? 0 : filesAndDirectoriesToClear.length);
		if (filesAndDirectoriesToClear == null) {
			this.filesAndDirectoriesToClear = new ArrayList<>();
		} else {
			this.filesAndDirectoriesToClear = Arrays.stream(filesAndDirectoriesToClear).map(File::toPath).collect(Collectors.toList());
		}
	}
	@Override
	public void doStep() {
		for (Path rootPath : filesAndDirectoriesToClear) {
	    	try {
			    FileAndDirectory fileAndDirectory = new FileAndDirectory(rootPath);
				// All paths collected for the root are handed to the deletion helper together.
				FileHelper.deleteAllFiles(fileAndDirectory.completeList(), true);
				setCurValue(getCurValue() + 1);
			} catch (Exception e) {
				setStatusToError(Translator.translate("runway.msg.Could_not_delete_x", rootPath), e);
				// Returning here skips the finished status, and later roots are left untouched.
				return;
			}
	    }
		setStatusToFinished();

	}
}
