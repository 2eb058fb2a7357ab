/*
 * Callback notified when the set of running processes changes.
 */
package de.pelnovik.runway.client.manager;

public interface ProcessChangeListener {
    void runningProcessesChanged();
}
