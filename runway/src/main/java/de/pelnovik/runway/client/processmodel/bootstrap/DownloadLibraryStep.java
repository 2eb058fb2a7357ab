/*
 * Checks a downloaded plain library: libraryDownloaded fails the step when the cache file's
 * checksum is wrong or the file is absent, unless the step already holds an error.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.ValidateBinaryHelper;
import de.pelnovik.runway.model.RunwayAppLibrary;

import java.io.File;

public class DownloadLibraryStep extends AbstractDownloadLibraryStep {

    public DownloadLibraryStep(CheckLibrariesTask parentTask, RunwayAppLibrary library) {
        super(parentTask, library);
    }

    @Override
    protected void libraryDownloaded(File curLibraryCacheFile) {
        // CheckLibrariesTask creates this step for entries of getLibraries; signed libraries use
        // DownloadSignedLibraryStep instead.
        if (!isSetToError() && ValidateBinaryHelper.libraryCrcIsWrongOrNotThere(library, curLibraryCacheFile.toPath(), true, true, true)) {
            setStatusToError(Translator.translate("runway.msg.Wrong_checksum_of_download_x", library.getPath()), null);
        }
    }
}
