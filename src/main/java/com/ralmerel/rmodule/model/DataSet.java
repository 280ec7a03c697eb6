/*
 * Process-wide holder for the current User, ConnectionInfo and shutdown flag, reached through
 * getInstance. The first call creates the instance lazily, and later calls return the same object,
 * so every caller shares this state.
 */
package com.ralmerel.rmodule.model;

public class DataSet {
    /**
     * Public and static, so code can also read or replace the instance directly, bypassing
     * getInstance.
     */
    public static DataSet obj;
    public User user;
    public ConnectionInfo connectionInfo;
    public boolean isShutdown;

    public static DataSet getInstance () {
        if (obj == null) {
            obj = new DataSet();
        }
        return obj;
    }

    public ConnectionInfo getConnectionInfo () {
        return connectionInfo;
    }

    public User getUser () {
        return user;
    }

    /**
     * Clears the user and connection info but leaves isShutdown as it was.
     */
    public void initialize () {
        this.user = null;
        this.connectionInfo = null;
    }

    public boolean isShutdown () {
        return isShutdown;
    }

    public void setConnectionInfo (ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public void setShutdown (boolean shutdown) {
        isShutdown = shutdown;
    }

    public void setUser (User user) {
        this.user = user;
    }
}
