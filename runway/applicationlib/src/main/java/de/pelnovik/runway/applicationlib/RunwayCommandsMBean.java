package de.pelnovik.runway.applicationlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard MBean interface: its name must stay the implementing class name plus "MBean" for the
 * platform server to accept RunwayCommands.
 */
public interface RunwayCommandsMBean {

    /**
     * The string denoting the object name.
     */
    String OBJECT_NAME = "de.pelnovik.runway:type=RunwayCommandsMBean";

    /**
     * The class names of the parameter types of the {@link #executeCommand} function.
     */
    public static final String[] PARAMETER_TYPES = new String[]{String.class.getName(), HashMap.class.getName()};

    /**
     * The method name of {@link #executeCommand}
     */
    public static final String OPERATION_NAME = "executeCommand";


    /**
     * Credentials for the Runway commandline
     */
    public static final String[] CREDENTIALS = new String[] {"<USERNAME>", "<PASSWORD>"};

    /**
     * Fix JMX port during development. The port must be number from 0 to 65535 (inclusive port range)
     */
    public static final int DEVELOPMENT_JMX_PORT = 12132;


    /**
     * An environment map containing the credentials information.
     */
    public static final Map<String, Object> ENVIRONMENT_FOR_CONNECTION = Map.of(
            "jmx.remote.credentials", RunwayCommandsMBean.CREDENTIALS);

    /**
     * It is slightly different from the command line, where it would be parameters separated by whitespace
     *
     * @param command the command to be handled
     * @param arguments a map of strings, containing the arguments. The key denotes the name of the command.
     */
    public String executeCommand(String command, HashMap<String, String> arguments);

}
