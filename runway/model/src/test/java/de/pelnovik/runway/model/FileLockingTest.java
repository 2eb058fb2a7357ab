/*
 * Checks that FileHelper.lockAndOpenToWrite waits while another process holds a lock on the file
 * and leaves the file's content alone until then. A child JVM takes the lock and reports it, the
 * open then starts in the background, and the content is checked before and after the child lets
 * go.
 */
package de.pelnovik.runway.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.pelnovik.runway.helper.FileHelper;

class FileLockingTest {

    /**
     * Holds the lock of the file named by the argument until its input ends.
     */
    static class LockHolder {
        /**
         * Runs in its own JVM because file locks belong to a process. "locked" is printed only
         * after lock() returns, and the blocking read holds the lock until stdin closes and the
         * channel is closed.
         */
        public static void main(String[] args) throws Exception {
            try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.WRITE)) {
                channel.lock();
                System.out.println("locked");
                System.in.read();
            }
        }
    }

    @Test
    void lockedStreamWaitsForAnotherProcessAndLeavesItsContentUntilThen(@TempDir Path directory) throws Exception {
        Path file = Files.writeString(directory.resolve("processes.properties"), "theirs");
        // The child uses the same java binary and class path, so it can load LockHolder from the
        // test classes.
        Process holder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), file.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // Waiting for "locked" makes sure the child holds the lock before the test tries to
            // take it.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream(), StandardCharsets.UTF_8)).readLine());
            // The open is expected to block, so it runs in the background. Checked exceptions are
            // wrapped so that they surface through get.
            CompletableFuture<FileOutputStream> opening = CompletableFuture.supplyAsync(() -> {
                try {
                    return FileHelper.lockAndOpenToWrite(file.toFile());
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            // The pause gives a blocked open time to act wrongly, and an unchanged "theirs" shows
            // it has neither truncated nor written anything.
            Thread.sleep(1500);
            assertEquals("theirs", Files.readString(file));

            // Closing the child's stdin ends its read, which closes the channel and releases the
            // lock.
            holder.getOutputStream().close();
            try (FileOutputStream stream = opening.get(30, TimeUnit.SECONDS)) {
                stream.write("mine".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("mine", Files.readString(file));
        } finally {
            // The child is destroyed in finally so that it does not outlive a failed assertion.
            holder.destroy();
        }
    }
}
