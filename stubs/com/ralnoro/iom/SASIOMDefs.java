// Stand-in for the maker's workspace-server client library (not available): holder types of its calls.
package com.ralnoro.iom;

public class SASIOMDefs {
    /** Out-parameter of IBinaryStream.Read: the bytes read, empty at the end of the stream. */
    public static final class OctetSeqHolder {
        public byte[] value;

        public OctetSeqHolder() {
        }
    }
}
