/*
 * Keeps the started Process so its exit code can be read after it ends.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.model.RunwayApp;

public class StartedRunwayProcess extends RunwayProcess{

    private final Process process;

    public StartedRunwayProcess(String uuid, Process process, RunwayApp runwayApp, int jmxPort) {
        super(uuid, process.toHandle(), runwayApp, jmxPort);
        this.process = process;
    }

    @Override
    public boolean abnormalExitValue() {
        // Process.exitValue throws IllegalThreadStateException while the process still runs; any
        // nonzero code counts as abnormal.
        return process == null || process.exitValue() != 0;
    }
}
