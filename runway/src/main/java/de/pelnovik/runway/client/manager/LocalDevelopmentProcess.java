/*
 * A RunwayProcess for an application run in local development. It has no process handle and uses
 * the development JMX port, and it always reports being alive, process id -1 and no abnormal exit.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.applicationlib.RunwayCommandsMBean;
import de.pelnovik.runway.model.RunwayApp;

public class LocalDevelopmentProcess extends RunwayProcess {

    public LocalDevelopmentProcess(RunwayApp runwayApp) {
        super("LOCAL_DEVELOPMENT", null, runwayApp, RunwayCommandsMBean.DEVELOPMENT_JMX_PORT);
    }

    @Override
    public boolean abnormalExitValue() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public long getProcessId() {
        return -1;
    }



}
