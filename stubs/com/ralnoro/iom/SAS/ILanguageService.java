// Stand-in for the maker's workspace-server client library (not available): takes submitted code, hands back log and listing text.
package com.ralnoro.iom.SAS;

public interface ILanguageService {
    void Submit(String code);

    /** Returns at most maxChars characters of the log not yet fetched; "" when there are none. */
    String FlushLog(int maxChars);

    /** Returns at most maxChars characters of the listing not yet fetched; "" when there are none. */
    String FlushList(int maxChars);

    void Reset();
}
