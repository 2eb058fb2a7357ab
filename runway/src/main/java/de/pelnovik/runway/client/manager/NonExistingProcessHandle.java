/*
 * Stands in for a pid whose process is gone. It has no parent, children, descendants or info, is
 * never alive, and cannot be destroyed. Its onExit future is already completed, and its identity
 * rests on the pid alone.
 */
package de.pelnovik.runway.client.manager;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Stands for the process of a saved pid that no longer runs.
 */
public class NonExistingProcessHandle implements ProcessHandle {

    private final long pid;

    public NonExistingProcessHandle(long pid) {
        this.pid = pid;
    }

    @Override
    public long pid() {
        return pid;
    }

    @Override
    public Optional<ProcessHandle> parent() {
        return Optional.empty();
    }

    @Override
    public Stream<ProcessHandle> children() {
        return Stream.empty();
    }

    @Override
    public Stream<ProcessHandle> descendants() {
        return Stream.empty();
    }

    @Override
    public Info info() {
        // A fresh Info on every call, and every field in it is empty.
        return new Info() {
            @Override
            public Optional<String> command() {
                return Optional.empty();
            }

            @Override
            public Optional<String> commandLine() {
                return Optional.empty();
            }

            @Override
            public Optional<String[]> arguments() {
                return Optional.empty();
            }

            @Override
            public Optional<Instant> startInstant() {
                return Optional.empty();
            }

            @Override
            public Optional<Duration> totalCpuDuration() {
                return Optional.empty();
            }

            @Override
            public Optional<String> user() {
                return Optional.empty();
            }
        };
    }

    @Override
    public CompletableFuture<ProcessHandle> onExit() {
        // Already complete, so an action chained with thenAccept runs at once on the calling
        // thread.
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public boolean supportsNormalTermination() {
        return true;
    }

    @Override
    public boolean destroy() {
        // There is no process to end, so this always gives false; destroyForcibly does the same.
        return false;
    }

    @Override
    public boolean destroyForcibly() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public int compareTo(ProcessHandle other) {
        // Orders by pid against any handle; for example, pid 5 sorts before a real handle with pid
        // 7.
        return Long.compare(pid, other.pid());
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another NonExistingProcessHandle with the same pid. A real handle with
        // that pid is not equal, even though compareTo returns 0.
        return other instanceof NonExistingProcessHandle && ((NonExistingProcessHandle) other).pid == pid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pid);
    }
}
