/*
 * Holds a FileChannel and the exclusive FileLock got from one non-blocking tryLock, which may fail
 * and leave the lock absent. The channel comes either from a given FileOutputStream or from
 * opening a path, which is created if missing. Callers must check isLocked, and close releases the
 * lock, closes the channel and then runs an optional callback.
 */
package de.pelnovik.runway.helper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileLockRelease implements AutoCloseable {
    private static final Logger LOGGER = LogManager.getLogger(FileLockRelease.class);
    private FileChannel channel = null;
    private FileLock lock = null;
    private OpenOption openOption;
    /**
     * Runs last in close, after the lock and the channel have been handled.
     */
    private Runnable additionalOnClose = null;

    /**
     * The channel is the stream's own, so close here also closes that channel.
     */
    FileLockRelease(FileOutputStream fileOutputStream) throws IOException {
        if (fileOutputStream == null)
            throw new IllegalArgumentException("fileOutputStream must not be null");
        openOption = StandardOpenOption.WRITE;
        channel = fileOutputStream.getChannel();
        //tryLock() returns null when the file could not be locked. So be aware about exceptions AND null values
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException |
                NonWritableChannelException e) {
            LOGGER.atInfo().withThrowable(e).log("Could not set lock to file ");
        }
    }

    /**
     * A missing file is created before the checks run, so it stays in place even when READ is then
     * rejected. A path that exists but is no regular file throws, and the channel is opened with
     * only the given option, such as WRITE.
     */
    FileLockRelease(Path lockingFile, OpenOption openOption) throws IOException {
        if (lockingFile == null)
            throw new IllegalArgumentException("lockingFile must not be null");
        if (!Files.exists(lockingFile)) {
            Files.createFile(lockingFile);
        }
        if (!Files.isRegularFile(lockingFile))
            throw new IOException("Locking file " + lockingFile + " is not a file");
        this.openOption = openOption;
        if (openOption == StandardOpenOption.READ) {
            throw new IOException("Non-Exclusive real locking is not supported on all OS systems (especially not windows)");
        }
        channel = FileChannel.open(lockingFile, openOption);
        //tryLock() returns null when the file could not be locked. So be aware about exceptions AND null values
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException |
                NonWritableChannelException e) {
            LOGGER.atInfo().withThrowable(e).log("Could not set lock to file {}", lockingFile);
        }
    }

    public void setAdditionalOnClose(Runnable additionalOnClose) {
        this.additionalOnClose = additionalOnClose;
    }

    /**
     * A lock stops being valid once it is released or its channel is closed.
     */
    public boolean isLocked() {
        return lock != null && lock.isValid();
    }

    public FileChannel getChannel() {
        return channel;
    }

    /**
     * The lock is released before its channel is closed. IOExceptions from both steps are dropped,
     * so the callback still runs.
     */
    @Override
    public void close() {
        if (lock != null)
            try {
                lock.release();
            } catch (IOException ignored) {
            }
        if (channel != null)
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        if (additionalOnClose != null) {
            additionalOnClose.run();
        }
    }
}
