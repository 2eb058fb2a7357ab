/*
 * Callback that receives an open MBean server connection and may throw any exception.
 */
package de.pelnovik.runway.client.helper;

import javax.management.MBeanServerConnection;

public interface JmxConnectionExecutor {
    void execute(MBeanServerConnection mBeanServerConnection) throws Exception; //NOSONAR
}
