/*
 * Holds a user name and a password as mutable strings. The no-argument constructor leaves both
 * null, and the setters may replace either one later.
 */
package de.pelnovik.runway.client.remoting;

import de.pelnovik.runway.helper.StringHelper;

/**
 * The credentials for a server login.
 */
public class UsernamePassword {

    private String username;
    private String password;

    public UsernamePassword() {
    }

    public UsernamePassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True only when StringHelper.isEmpty finds neither value empty, so one missing value makes it
     * false.
     */
    public boolean allValuesSet() {
        return !StringHelper.isEmpty(username) && !StringHelper.isEmpty(password);
    }
}
