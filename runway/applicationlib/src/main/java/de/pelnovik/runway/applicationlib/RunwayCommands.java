/*
 * Passes a command invoked over JMX to every registered listener and joins their replies into one
 * newline-separated string.
 */
package de.pelnovik.runway.applicationlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class RunwayCommands implements RunwayCommandsMBean {

    /**
     * Copy-on-write lets listeners be added or removed while a command iterates over them, without
     * a ConcurrentModificationException.
     */
    private final List<RunwayCommandEventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public String executeCommand(String command, HashMap<String, String> arguments) {
        List<String> returnValue = new ArrayList<>();
        this.listeners.forEach(l -> returnValue.add(l.runwayCommandEvent(command, arguments)));
        // Null replies are dropped, so with no listeners or only null replies the result is an
        // empty string.
        return returnValue.stream().filter(Objects::nonNull).collect(Collectors.joining("\n"));
    }

    public void addListener(RunwayCommandEventListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void deleteListener(RunwayCommandEventListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

}
