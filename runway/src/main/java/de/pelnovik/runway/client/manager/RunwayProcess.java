/*
 * Wraps a running OS process together with the RunwayApp it serves, its JMX port and a logging
 * UUID. Identity rests on the process ID alone, so two wrappers of one process are equal when
 * their runtime classes also match. Error text is kept in a JavaFX property so it can be bound,
 * and subclasses decide what counts as an abnormal exit.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.model.RunwayApp;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class RunwayProcess {
    private final ProcessHandle processHandle;
    private final RunwayApp runwayApp;
    private final String loggingUuid;
    private final StringProperty errorText = new SimpleStringProperty();
    private final int jmxPort;
    private boolean closeHandlerExists = false;

    /**
     * Only runwayApp is checked for null; the UUID, handle and port are stored as given.
     */
    RunwayProcess(String uuid, ProcessHandle processHandle, RunwayApp runwayApp, int jmxPort) {
        if (runwayApp == null)
        {
            throw new IllegalArgumentException("Parameter runwayApp must not be null");
        }
        this.loggingUuid = uuid;
        this.processHandle = processHandle;
        this.runwayApp = runwayApp;
        this.jmxPort = jmxPort;
    }

    @Override
    public String toString() {
        // For process ID 4711 this gives "4711-" followed by the app's base URL.
        return getProcessId()+"-"+runwayApp.getBaseUrl();
    }

    public long getProcessId() {
        return processHandle.pid();
    }

    public RunwayApp getRunwayApp() {
        return runwayApp;
    }

    public int getJmxPort() {
        return jmxPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunwayProcess that = (RunwayProcess) o;
        return getProcessId() == that.getProcessId();
    }

    public ProcessHandle getProcessHandle() {
        return processHandle;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getProcessId());
    }

    public boolean isAlive() {
        return processHandle.isAlive();
    }

    public void destroy() {
        // Only asks the process to terminate and does not wait for it to end.
        if (processHandle.isAlive()) {
            processHandle.destroy();
        }
    }

    public String getLoggingUuid() {
        return loggingUuid;
    }


    public String getErrorText() {
        return errorText.get();
    }

    void setErrorText(String errorText) {
        // Writes only when the text differs, so equal text does not reset the property; a null
        // current value is always overwritten, even by null.
        if (this.errorText.get() == null || !this.errorText.get().equals(errorText)) {
            this.errorText.set(errorText);
        }
    }

    public StringProperty errorTextProperty() {
        return errorText;
    }

    public abstract boolean abnormalExitValue();

    boolean closeHandlerExists() {
        return closeHandlerExists;
    }

    /**
     * Returns this so the call can be chained.
     */
    RunwayProcess setCloseHandlerExists(boolean closeHandlerExists) {
        this.closeHandlerExists = closeHandlerExists;
        return this;
    }
}
