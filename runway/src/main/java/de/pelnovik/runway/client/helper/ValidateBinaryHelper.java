package de.pelnovik.runway.client.helper;

import de.pelnovik.runway.helper.AdlerHelper;
import de.pelnovik.runway.model.RunwayAppLibrary;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("all")
public class ValidateBinaryHelper {
	
	private static final Logger LOGGER = LogManager.getLogger(ValidateBinaryHelper.class);
	
	private ValidateBinaryHelper() {}
	
    /**
     * Checks the crc and the size of the given file.
     *
     * @param library the expected library data
     * @param curLibraryPath the file to check
     * @param checkCheckSum whether the checksum is checked
     * @param checkSize whether the size is checked
     * @param isError if {@code true}, the faulty file gets renamed to {@code .err}, else the file gets deleted
     * @return true if the binary is missing or was removed.
     */
    public static boolean libraryCrcIsWrongOrNotThere(RunwayAppLibrary library, Path curLibraryPath, boolean checkCheckSum, boolean checkSize, boolean isError) {
    	        
        if (!Files.exists(curLibraryPath)) {
            return true;
        }

        try {
        	if (checkCheckSum && !checksumMatches(library, curLibraryPath, isError)) {
                return handleFault(curLibraryPath, "checksum", isError);
            }

        	// Pack200 libraries skip the size check even when one is requested.
        	if (library.getPath().endsWith(".pack200") || library.getPath().endsWith(".pack200.gz")) {
        		// files are packed and unpacked, so the size may be different
        		checkSize = false;
        	}

        	if (checkSize) {
        		long fileSize = Files.size(curLibraryPath);
        		// A size mismatch removes or renames the file the same way a checksum mismatch
        		// does.
        		if (library.getSize().intValue() != fileSize) {
        			LOGGER.atWarn().log("Libraries current size ({}) should be {} bytes.", () -> fileSize, library::getSize);
        		
        			return handleFault(curLibraryPath, "size", isError);
        		}
        	}
        } catch (IOException e) {
        	LOGGER.atInfo().log("Could not access library '{}'.", curLibraryPath.toAbsolutePath());
        	try {
        		Files.deleteIfExists(curLibraryPath);
        		return true;
        	} catch (IOException e2) {
        		throw new RunwayRuntimeException("Could not delete file with wrong checksum or size: " + curLibraryPath.toAbsolutePath(), e2);
        	}
        }

        return false;
    }

	/**
	 * Always returns true, so callers can return its result directly. With isError the file is
	 * moved to path plus ".err", replacing an earlier one; otherwise it is deleted.
	 */
	private static boolean handleFault(Path curLibraryPath, String reason, boolean isError) {
		if (isError) {
			// rename file to .err (overwrites the previous)
			try {
				File errorFile = new File(curLibraryPath.toAbsolutePath() + ".err");
				Files.move(curLibraryPath, errorFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new RunwayRuntimeException("Could not move file with wrong " + reason + " : " + curLibraryPath.toAbsolutePath(), e);
			}
		} else {
			try {
				Files.deleteIfExists(curLibraryPath);
			} catch (IOException e) {
				throw new RunwayRuntimeException("Could not delete file with wrong " + reason + ": " + curLibraryPath.toAbsolutePath(), e);
			}
		}
		return true;
	}

	/**
	 * A mismatch is logged at error level only when isError is set, otherwise at debug level.
	 */
	private static boolean checksumMatches(RunwayAppLibrary library, Path curLibraryPath, boolean isError) throws IOException {
		// CHECK CHECKSUM
		try (FileChannel readChannel = FileChannel.open(curLibraryPath, StandardOpenOption.READ)) {
			long fileSize = Files.size(curLibraryPath);
		    String checkSum = AdlerHelper.getCheckSum(readChannel);

		    if (!checkSum.equals(library.getChecksum())) {
		        if (isError) {
		          LOGGER.atError().log("Checksum mismatch of library ({} (is {}, should be {}, length is {}).", () -> curLibraryPath, () -> checkSum,library::getChecksum, () -> fileSize);	 
		        } else {
		            LOGGER.atDebug().log("Checksum mismatch of library ({} (is {}, should be {}, length is {}).", () -> curLibraryPath, () -> checkSum,library::getChecksum, () -> fileSize);   
		        }
		        return false;
		    }
		    
		    return true;
		} 
	}
}
