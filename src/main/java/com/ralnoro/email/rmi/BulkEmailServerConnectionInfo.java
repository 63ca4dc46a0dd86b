/*
 * Serializable, read-only description of one connection: version, server and client hosts, client
 * user, connect time and port.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;

public interface BulkEmailServerConnectionInfo extends Serializable {
    public double getVersion();
    public String getServerHost();
    public String getClientHost();
    public String getClientUser();
    public long getConnectTime();
    public long getPort();
}
