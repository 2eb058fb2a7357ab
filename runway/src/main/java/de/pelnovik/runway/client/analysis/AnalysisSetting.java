/*
 * Carries the choices from AnalysisDialog to the code that gathers diagnostics; every field is
 * fixed at construction except the temporary directory.
 */
package de.pelnovik.runway.client.analysis;

import java.io.File;
import java.nio.file.Path;

public class AnalysisSetting {

    /**
     * Always true, matching the dialog's locked environment checkbox.
     */
    private final boolean environment = true;

    private final boolean heapDump;
    private final boolean threadDump;
    /**
     * From the dialog this is 0 when no flight recording was chosen, otherwise 1 to 10.
     */
    private final int flightRecorderLengthMinutes;
    /**
     * Null until setTempDirectory is called; it is the only mutable field.
     */
    private Path tempDirectory;
    private final File fileToSave;

    public AnalysisSetting(boolean heapDump, boolean threadDump, int flightRecorderLengthMinutes, File fileToSave) {
        this.heapDump = heapDump;
        this.threadDump = threadDump;
        this.flightRecorderLengthMinutes = flightRecorderLengthMinutes;
        this.fileToSave = fileToSave;
    }

    public Path getTempDirectory() {
        return tempDirectory;
    }

    public void setTempDirectory(Path tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    public boolean isEnvironment() {
        return environment;
    }

    public boolean isHeapDump() {
        return heapDump;
    }

    public boolean isThreadDump() {
        return threadDump;
    }

    public int getFlightRecorderLengthMinutes() {
        return flightRecorderLengthMinutes;
    }

    public File getFileToSave() {
        return fileToSave;
    }
}
