/*
 * Wraps an input stream and publishes the running number of bytes read or skipped to a JavaFX
 * IntegerProperty. Every read and skip delegates to the wrapped stream and then passes its byte
 * count to increaseCount. increaseCount throttles property writes to about one per 8192 bytes,
 * plus one on reaching maxSize. mark and reset keep the counter in step with the wrapped stream's
 * position.
 */
package de.pelnovik.runway.client.helper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;

public class CountingInputStream extends FilterInputStream {
    private final IntegerProperty count;

    /**
     * Total expected size; reaching it forces an update regardless of the throttle.
     */
    private final int maxSize;
    /**
     * When true, property writes are posted to the JavaFX application thread through
     * Platform.runLater instead of being made on the reading thread.
     */
    private final boolean updateValueInJavaFXThread;
    private int doCount = 0;
    private int curSize = 0;
    private int nextUpdate = 0;

    /**
     * Byte count at the last mark call, or -1 while no mark is set.
     */
    private int mark = -1;

    public CountingInputStream(InputStream in, IntegerProperty count, int maxSize) {
        this(in, count, maxSize, true);
    }

    public CountingInputStream(InputStream in, IntegerProperty count, int maxSize, boolean updateValueInJavaFXThread) {
        super(in);
        this.count = count;
        this.maxSize = maxSize;
        this.updateValueInJavaFXThread = updateValueInJavaFXThread;
    }

    public int read() throws IOException {
        doCount ++;
        int result;
        try {
            result = in.read();
        } finally {
            doCount --;
        }
        if (result != -1) {
            this.increaseCount(1);
        }
        return result;
    }


    public int read(byte[] byteBuffer) throws IOException {
        doCount ++;
        int result;
        try {
            result = in.read(byteBuffer);
        } finally {
            doCount --;
        }
        if (result != -1) {
            this.increaseCount(result);
        }
        return result;
    }

    public int read(byte[] byteBuffer, int off, int len) throws IOException {
        doCount ++;
        int result;
        try {
            result = in.read(byteBuffer, off, len);
        } finally {
            doCount --;
        }
        if (result != -1) {
            this.increaseCount(result);
        }
        return result;
    }

    public long skip(long n) throws IOException {
        doCount ++;
        long result;
        try {
            result = in.skip(n);
        } finally {
            doCount --;
        }
        this.increaseCount((int) result);
        return result;
    }


    private void increaseCount(int increase) {
        // nested reads are counted only once, by the outermost call
        if (doCount > 0) {
            return;
        }
        this.curSize += increase;
        // Publishes when the total passes the threshold or reaches maxSize; for example, a first
        // 100-byte read publishes 100 and moves the threshold to 8292.
        if (this.curSize > this.nextUpdate || this.curSize >= this.maxSize) {
            this.nextUpdate = this.curSize + 8192;
            if (updateValueInJavaFXThread) {
                // The lambda reads curSize when it runs, so it may show a later total than the one
                // current at posting.
                Platform.runLater(() -> count.set(curSize));
            } else {
                count.set(curSize);
            }
        }
    }

    public synchronized void mark(int readLimit) {
        in.mark(readLimit);
        this.mark = this.curSize;
    }

    public synchronized void reset() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("Mark not supported");
        }
        if (mark == -1) {
            throw new IOException("Mark not set");
        }

        in.reset();
        this.curSize = mark;
        this.nextUpdate = this.curSize + 8192;
        Platform.runLater(() -> count.set(curSize));
    }
}
