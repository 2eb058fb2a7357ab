/*
 * A RunwayProcess rebuilt from a stored process id. When no live process has that id, a
 * NonExistingProcessHandle is used instead, and the exit is never reported as abnormal.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.model.RunwayApp;

public class ReattachedRunwayProcess extends RunwayProcess {

    ReattachedRunwayProcess(String uuid, Long processId, RunwayApp runwayApp, int jmxPort) {
        super(uuid, ProcessHandle.of(processId).orElse(new NonExistingProcessHandle(processId)), runwayApp, jmxPort);
    }

    @Override
    public boolean abnormalExitValue() {
        return false;
    }
}
