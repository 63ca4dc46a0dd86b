// Stand-in for the maker's workspace-server client library (not available): modes for opening a fileref stream.
package com.ralnoro.iom.SAS;

public class StreamOpenMode {
    public static final int StreamOpenModeForReading = 0;
}
