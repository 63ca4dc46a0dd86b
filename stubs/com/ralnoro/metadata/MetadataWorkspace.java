// Stand-in for the maker's metadata client library (not available): no metadata server can be had here, so every connection attempt fails.
package com.ralnoro.metadata;

import java.io.IOException;
import java.net.ConnectException;

public class MetadataWorkspace {
    private static MetadataWorkspace s_workspace = new MetadataWorkspace();

    private Object m_handle = null;

    private MetadataWorkspace() {
    }

    public static MetadataWorkspace getWorkspace() {
        return s_workspace;
    }

    /** Refuses: the user and password cannot be checked, so no connection is made. */
    public void makeOMRConnection(String host, String port, String user, String password) throws IOException {
        throw new ConnectException("No metadata server is available at " + host + ":" + port + ".");
    }

    /** The connection handle, null while not connected. */
    public Object getCMRHandle() {
        return m_handle;
    }

    public void closeOMRConnection() {
        m_handle = null;
    }
}
