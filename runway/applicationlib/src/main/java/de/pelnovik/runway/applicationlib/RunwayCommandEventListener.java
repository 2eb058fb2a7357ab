package de.pelnovik.runway.applicationlib;

import java.util.Map;

/**
 * Called once per registered listener for each executeCommand call; a null return is left out of
 * the joined result.
 */
public interface RunwayCommandEventListener {

    /**
     * It is slightly different from the command line, where it would be parameters separated by whitespace
     *
     * @param command the command to be handled
     * @param arguments a map of strings, containing the arguments. The key denotes the name of the command.
     */
    @SuppressWarnings("java:S1166")
    String runwayCommandEvent(String command, Map<String, String> arguments);
}
