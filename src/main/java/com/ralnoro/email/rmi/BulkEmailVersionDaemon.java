package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Enhances the <B>BulkEmailVersionDaemon</B> interface so
 * that meta information about the server (such as version
 * numbers and version information can be obtained.
 *
 */
public interface BulkEmailVersionDaemon extends Remote
{
    /**
     * Returns the server's short version - this will be a
     * numeric value (i.e. 1.1)
     *
     * @return The server version.
     */
    double getServerVersionShort() throws RemoteException;

    /**
     * Returns the long version of the server - this will
     * be in a nice readable string to display to a user.
     *
     * @return The server version information.
     */
    String getServerVersionLong() throws RemoteException;
}
