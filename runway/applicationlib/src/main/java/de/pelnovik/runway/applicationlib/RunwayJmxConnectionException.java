/*
 * Checked exception signalling that JMX or RMI setup, connection or MBean registration failed.
 */
package de.pelnovik.runway.applicationlib;

public class RunwayJmxConnectionException extends Exception{

    public RunwayJmxConnectionException(String message) {
        super(message);
    }

    public RunwayJmxConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
