/*
 * Gets FileLockRelease instances for files, either by a single attempt or by polling until a
 * timeout. Both awaitLock overloads hand a factory to one private loop that retries and gives up
 * after LOCK_TIMEOUT_SECONDS.
 */
package de.pelnovik.runway.helper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockingHelper {
    public static final long LOCK_TIMEOUT_SECONDS = 60L;

    /**
     * 60 seconds converts to 60,000,000,000 nanoseconds, compared against System.nanoTime
     * differences.
     */
    public static final long LOCK_TIMEOUT_NANOSECONDS = TimeUnit.NANOSECONDS.convert(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    private static final Logger LOGGER = LogManager.getLogger(LockingHelper.class);

    private LockingHelper() {
    }

    /**
     * One attempt only. An unlocked instance is closed but still returned, so callers must check
     * isLocked, and an IOException such as a READ option or a non-regular file gives null.
     */
    public static FileLockRelease lock(Path file, OpenOption openOption) {
        try {
            FileLockRelease fileLockRelease = new FileLockRelease(file, openOption);
            if (!fileLockRelease.isLocked()) {
                fileLockRelease.close();
            }
            return fileLockRelease;
        } catch (IOException e) {
            LOGGER.atDebug().withThrowable(e).log("Could not lock file {}, trying again.", file);
            return null;
        }
    }

    public static FileLockRelease awaitLock(Path file, OpenOption openOption) throws IOException {
        // Each attempt opens a new channel on the path.
        return awaitLock(file.toString(), () -> new FileLockRelease(file, openOption));
    }

    public static FileLockRelease awaitLock(String filename, FileOutputStream fileOutputStream) throws IOException {
        //a failed attempt is not closed, as closing it would close the stream that the next attempt locks
        return awaitLock(filename, () -> {
            FileLockRelease lock = new FileLockRelease(fileOutputStream);
            // Null tells the loop to retry without closing anything.
            return lock.isLocked() ? lock : null;
        });
    }

    private static FileLockRelease awaitLock(String fileName, FileLockReleaseFactory fileLockReleaseFactory) throws IOException {
        //retries every 500ms until the lock is acquired or the timeout is hit
        final long startTime = System.nanoTime();
        // Kept only as the cause of the timeout exception; attempts that return null or stay
        // unlocked do not set it.
        IOException latestException = null;
        try {
            while (true) {
                // Elapsed time is checked before each attempt, so the first attempt always runs,
                // and with 500 ms pauses about 120 attempts fit in 60 seconds.
                if (System.nanoTime() - startTime > LOCK_TIMEOUT_NANOSECONDS) {
                    if (latestException != null) {
                        throw new IOException("Timeout of " + LOCK_TIMEOUT_SECONDS + "sec was hit, while trying to lock file " + fileName, latestException);
                    } else {
                        throw new IOException("Timeout of " + LOCK_TIMEOUT_SECONDS + "sec was hit, while trying to lock file " + fileName);
                    }
                }
                try {
                    FileLockRelease lock = fileLockReleaseFactory.createNew();
                    if (lock != null) {
                        if (lock.isLocked()) {
                            return lock;
                        } else {
                            // An unlocked instance is closed so its channel is not held open
                            // between attempts.
                            lock.close();
                        }
                    }
                } catch (IOException e) {
                    latestException = e;
                    LOGGER.atDebug().withThrowable(e).log("Could not lock file {}, trying again.", fileName);
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // An interrupted sleep ends the waiting and is wrapped as an IOException.
            throw new IOException("Thread interrupted, waiting for lock of file + " + fileName + " is not possible anymore.", e);
        }
    }

    /**
     * Lets both awaitLock overloads share the retry loop; returning null means "retry".
     */
    private interface FileLockReleaseFactory {
        FileLockRelease createNew() throws IOException;
    }
}
