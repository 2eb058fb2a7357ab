/*
 * Unchecked exception that RunwayVersion throws for unparseable version strings; each constructor
 * passes its arguments to RuntimeException.
 */
package de.pelnovik.runway.model;

public class RunwayRuntimeException extends RuntimeException {

    public RunwayRuntimeException() {
        super();
    }

    public RunwayRuntimeException(String message) {
        super(message);
    }

    public RunwayRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
