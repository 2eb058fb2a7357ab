package de.pelnovik.runway.client.manager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common interface of all managers.
 */
public interface AbstractManager<T extends AbstractManager<T>> {

    /**
     * The class of the manager, used for its logger.
     *
     * @return the manager class
     */
    Class<T> managerClass();

    /**
     * The logger is looked up again on every call, keyed by the class that managerClass returns.
     */
    default Logger logger() {
        return LogManager.getLogger(managerClass());
    }
}
