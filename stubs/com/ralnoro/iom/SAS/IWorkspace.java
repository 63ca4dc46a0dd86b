// Stand-in for the maker's workspace-server client library (not available): a workspace session.
package com.ralnoro.iom.SAS;

public interface IWorkspace {
    ILanguageService LanguageService();

    IFileService FileService();

    /** Touches the session; fails once the workspace is closed. */
    void Utilities();

    void Close();
}
