// Stand-in for the maker's workspace-server client library (not available): a named file of the workspace.
package com.ralnoro.iom.SAS;

import java.io.IOException;

public interface IFileref {
    IBinaryStream OpenBinaryStream(int openMode) throws IOException;
}
