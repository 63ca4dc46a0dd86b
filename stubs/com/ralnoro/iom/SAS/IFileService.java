// Stand-in for the maker's workspace-server client library (not available): the workspace's filerefs.
package com.ralnoro.iom.SAS;

public interface IFileService {
    IFileref UseFileref(String name);
}
