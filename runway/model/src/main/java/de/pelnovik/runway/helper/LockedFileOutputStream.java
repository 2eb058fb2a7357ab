/*
 * Opens a file for writing, waits up to the lock timeout for an exclusive lock on its own channel,
 * and only then truncates it. Close releases the lock before closing the stream.
 */
package de.pelnovik.runway.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LockedFileOutputStream extends FileOutputStream {
    private final FileLockRelease fileLockRelease;

    public LockedFileOutputStream(File file) throws IOException {
        //opened without truncating, the content is only dropped once the lock is held
        super(file, true);
        // Passing this locks this stream's own channel rather than a second handle on the file.
        fileLockRelease = LockingHelper.awaitLock(file.getAbsolutePath(), this);
        if (!fileLockRelease.isLocked()) {
            throw new IOException("File " + file.getAbsolutePath() + " could not be locked.");
        }
        getChannel().truncate(0);
    }

    @Override
    public void close() throws IOException {
        fileLockRelease.close();
        super.close();
    }
}
