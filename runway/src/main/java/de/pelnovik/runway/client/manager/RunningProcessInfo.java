/*
 * Describes a running application process by id, logging UUID, base URL, user and JMX port. One
 * constructor builds it from live data. The other parses an entry of a properties-style process
 * list, whose key is the process id and whose value is the caret-separated text written by
 * produceAllInfo. Equality uses only process id and username.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.model.RunwayApp;

import java.util.Map;
import java.util.Objects;

public class RunningProcessInfo {

    /**
     * The base URL is read from runwayApp, so runwayApp must not be null here.
     */
    public RunningProcessInfo(Long processId, String loggingUUid, RunwayApp runwayApp, String username, boolean fromCurrentUser, int jmxPort) {
        this.processId = processId;
        this.loggingUUid = loggingUUid;
        this.runwayApp = runwayApp;
        this.baseUrl = runwayApp.getBaseUrl();
        this.username = username;
        this.fromCurrentUser = fromCurrentUser;
        this.jmxPort = jmxPort;
    }

    /**
     * The key goes through Long.decode, so "0x1F" and "#1F" are read as hex. A value
     * "uuid^url^alice^9010" gives port 9010, three parts give port -1, and any other count throws
     * IllegalArgumentException.
     */
    public RunningProcessInfo(Map.Entry<Object, Object> propertiesEntry, String currentUsername) {
        this.processId = Long.decode((String) propertiesEntry.getKey());
        String allInfo = (String) propertiesEntry.getValue();
        String[] splittedInfo = allInfo.split("\\^");
        if (splittedInfo.length == 3) {
            this.loggingUUid = splittedInfo[0];
            this.baseUrl = splittedInfo[1];
            this.username = splittedInfo[2];
            this.jmxPort = -1;
        } else if (splittedInfo.length == 4) {
            this.loggingUUid = splittedInfo[0];
            this.baseUrl = splittedInfo[1];
            this.username = splittedInfo[2];
            // parseInt throws NumberFormatException if the fourth part is not numeric.
            this.jmxPort = splittedInfo[3] == null ? -1 : Integer.parseInt(splittedInfo[3]);
        } else {
            throw new IllegalArgumentException("Could not understand process list entry 'allInfo' for " + this.processId);
        }
        // fromCurrentUser is false when no current username is given.
        this.fromCurrentUser = currentUsername != null && currentUsername.equals(this.username);
    }

    private final Long processId;
    private final String loggingUUid;
    private final String baseUrl;
    private final String username;
    private final boolean fromCurrentUser;
    private final int jmxPort;

    /**
     * The parsing constructor leaves this null until setRunwayApp is called, while baseUrl is
     * always set.
     */
    private RunwayApp runwayApp = null;

    public Long getProcessId() {
        return processId;
    }

    public String getLoggingUUid() {
        return loggingUUid;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Values must not contain '^', since the parsing constructor splits on it to recover the four
     * fields.
     */
    public static String produceAllInfo(String loggingUUid, String baseUrl, String username, int jmxPort) {
        return loggingUUid + "^" + baseUrl + "^" + username + "^" + jmxPort;
    }

    public String toAllInfo() {
        return RunningProcessInfo.produceAllInfo(this.loggingUUid, this.baseUrl, this.username, this.jmxPort);
    }

    public boolean isFromCurrentUser() {
        return fromCurrentUser;
    }

    public RunwayApp getRunwayApp() {
        return runwayApp;
    }

    public void setRunwayApp(RunwayApp runwayApp) {
        this.runwayApp = runwayApp;
    }

    public int getJmxPort() {
        return jmxPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunningProcessInfo that = (RunningProcessInfo) o;
        // Logging UUID, base URL and port are ignored, so two records with the same id and user
        // are equal even if their ports differ.
        return Objects.equals(processId, that.processId) && Objects.equals(username, that.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(processId, username);
    }
}
