// Stand-in for the maker's workspace-server client library (not available): reads a fileref's bytes.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs;

import java.io.IOException;

public interface IBinaryStream {
    /** Reads at most count bytes into data.value; data.value is empty at the end of the stream. */
    void Read(int count, SASIOMDefs.OctetSeqHolder data) throws IOException;

    void Close() throws IOException;
}
