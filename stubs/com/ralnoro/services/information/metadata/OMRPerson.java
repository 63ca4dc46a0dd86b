// Stand-in for the maker's platform-services library (not available): a person found on a metadata server.
package com.ralnoro.services.information.metadata;

import java.util.List;

public class OMRPerson {
    private String m_display_name;
    private List m_user_ids;

    public OMRPerson(String displayName, List userIds) {
        m_display_name = displayName;
        m_user_ids = userIds;
    }

    public String getEffectiveDisplayName() {
        return m_display_name;
    }

    public List getUserIds() {
        return m_user_ids;
    }
}
