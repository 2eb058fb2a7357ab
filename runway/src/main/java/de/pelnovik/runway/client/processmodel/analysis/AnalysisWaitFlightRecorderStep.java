/*
 * Keeps the flight recorder step alive for the requested minutes plus ten seconds, updating its
 * progress once a second. The progress maximum and the loop limit use the same sum, e.g. 2 minutes
 * gives 130 seconds.
 */
package de.pelnovik.runway.client.processmodel.analysis;

import de.pelnovik.runway.client.Translator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisWaitFlightRecorderStep extends AbstractAnalysisStep {
    private static final Logger LOGGER = LogManager.getLogger(AnalysisWaitFlightRecorderStep.class);
    private static final int additionalWaitTime = 10; // wait some 10 seconds more.
    private final long startTime;
    private final int minutes;

    public AnalysisWaitFlightRecorderStep(AnalysisFlightRecorderTask parentTask, int minutes) {
        super(parentTask, Translator.translate("runway.taskdesc.FlightRecorderRunning"), Translator.translate("runway.unit.seconds"), minutes*60+additionalWaitTime);
        this.minutes = minutes;
        // Time is counted from construction, not from doStep, so any delay before the step runs
        // shortens the wait.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void doStep() {
        long toProcess = minutes*60L + additionalWaitTime;
        while (secondsProcessed() < toProcess) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOGGER.atError().log("Could not wait...");
                // Restores the interrupt flag and stops waiting; the step is still marked
                // finished.
                Thread.currentThread().interrupt();
                break;
            }
            setCurValue((int)secondsProcessed());
        }
        setStatusToFinished();
    }

    private long secondsProcessed() {
        // Whole seconds, rounded down: 2999 ms counts as 2.
        return (System.currentTimeMillis() - startTime) / 1000;
    }
}
