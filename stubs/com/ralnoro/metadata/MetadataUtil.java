// Stand-in for the maker's metadata client library (not available): lists repositories of a metadata connection.
package com.ralnoro.metadata;

import java.util.Vector;

public class MetadataUtil {
    /** No connection can be made here (see MetadataWorkspace), so there is no repository to list. */
    public static Vector getRepositories(Object handle) {
        return new Vector();
    }
}
