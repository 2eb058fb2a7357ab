/*
 * Orders apps for display by the current sorting setting, which is read on every comparison:
 * newest installation or most recent start first, then by rendered title, then by base URL. Null
 * apps sort last.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.manager.ApplicationSortingEnum;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.model.RunwayApp;

import java.util.Comparator;

public class RunwayAppComparator implements Comparator<RunwayApp> {
    public static final RunwayAppComparator INSTANCE = new RunwayAppComparator();

    private RunwayAppComparator() {}

    @Override
    public int compare(RunwayApp runwayApp1, RunwayApp runwayApp2) {
        if (runwayApp1 == null && runwayApp2 == null) {
            return 0;
        } else if (runwayApp2 == null) {
            return -1;
        } else if (runwayApp1 == null) {
            return 1;
        }

        int returnValue = 0;
        if (RunwaySettingsManager.INSTANCE.getApplicationSorting() == ApplicationSortingEnum.INSTALLATION_TIME) {
            // The arguments are swapped to give descending order, so an app installed later comes
            // before one installed earlier.
            returnValue = runwayApp2.getInitialInstallationTime().compareTo(runwayApp1.getInitialInstallationTime());
        } else if (RunwaySettingsManager.INSTANCE.getApplicationSorting() == ApplicationSortingEnum.LAST_START) {
            returnValue = runwayApp2.getLastUsageTime().compareTo(runwayApp1.getLastUsageTime());
        }
        if (returnValue != 0) {
            return returnValue;
        }

        // Ties, and any other sorting mode, fall back to alphabetical title and then base URL, so
        // distinct apps with the same title still get a fixed order.
        returnValue = runwayApp1.renderTitle().compareTo(runwayApp2.renderTitle());
        if (returnValue != 0) {
            return returnValue;
        }

        return runwayApp1.getBaseUrl().compareTo(runwayApp2.getBaseUrl());
    }
}
