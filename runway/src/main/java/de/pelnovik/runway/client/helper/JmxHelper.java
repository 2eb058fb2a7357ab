package de.pelnovik.runway.client.helper;

import de.pelnovik.runway.applicationlib.RunwayCommandsMBean;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class JmxHelper {

    private static final Logger LOGGER = LogManager.getLogger(JmxHelper.class);

    private JmxHelper() {
    }

    public static String getUrl(RunwayProcess runwayProcess) {
        return String.format("service:jmx:rmi:///jndi/rmi://127.0.0.1:%d/jmxrmi", runwayProcess.getJmxPort());
    }

    /**
     * @param executor       the completions that have to be executed with the given jmx connection
     * @param runwayProcess  Runway process that is to be accessed via jmx
     * @throws RunwayRuntimeException if jmx is unavailable or not registered
     */
    public static void onJmx(JmxConnectionExecutor executor, RunwayProcess runwayProcess) {
        String url = getUrl(runwayProcess);

        try {
            JMXServiceURL serviceUrl = new JMXServiceURL(url);
            // The connector is closed as soon as the executor returns, so the executor must not
            // keep the connection for later use.
            try (JMXConnector jmxc = JMXConnectorFactory.connect(serviceUrl, RunwayCommandsMBean.ENVIRONMENT_FOR_CONNECTION)) {
                MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

                executor.execute(mbsc);
            }
        } catch (Exception e) {
            throw new RunwayRuntimeException("Could not connect to process with id '" + runwayProcess + "' ("
                    + runwayProcess.getLoggingUuid() + ") via jmx on port " + runwayProcess.getJmxPort(), e);
        }

    }

    /**
     * Checks if a given process can be reached via JMX. The jmx object name must be {@code de.pelnovik.runway:type=RunwayCommandsMBean}
     *
     * @param runwayProcess Runway process with jmx details (e.g. port)
     * @return {@code true} if process could be reached and the given object name can be retrieved via JMX
     */
    public static boolean isRunwayControlActive(RunwayProcess runwayProcess) {
        try {
            // A mutable holder the lambda can write to; onJmx runs the executor before returning,
            // so the value is final when read.
            AtomicBoolean isRunwayControlActive = new AtomicBoolean(false);

            onJmx((x) -> checkNamesForRunwayControl(x, isRunwayControlActive), runwayProcess);

            return isRunwayControlActive.get();
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.atDebug().withThrowable(e).log("Runway control over JMX seems not to be available, because of {}", (Supplier<?>) e::getMessage);
            } else {
                LOGGER.atInfo().log("Runway control over JMX seems not to be available, because of {}", (Supplier<?>) e::getMessage);
            }
            return false;
        }
    }

    private static void checkNamesForRunwayControl(MBeanServerConnection mBeanServerConnection, AtomicBoolean isRunwayControlActive) {
        try {
            // A null name and a null query return every registered MBean; the match is on the
            // exact canonical name string.
            Set<ObjectName> objectNames = mBeanServerConnection.queryNames(null, null);

            isRunwayControlActive.set(objectNames.stream()
                .anyMatch((x) -> "de.pelnovik.runway:type=RunwayCommandsMBean".equals(x.getCanonicalName())));
        } catch (IOException e) {
            isRunwayControlActive.set(false);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.atDebug().withThrowable(e).log("Runway control over JMX seems not to be available, because of {}", (Supplier<?>) e::getMessage);
            } else {
                LOGGER.atInfo().log("Runway control over JMX seems not to be available, because of {}", (Supplier<?>) e::getMessage);
            }
        }
    }
}
