// Stand-in for the maker's platform-services library (not available): the login configuration services are deployed with.
package com.ralnoro.services.deployment;

import javax.security.auth.login.AppConfigurationEntry;

public class Environment {
    private AppConfigurationEntry[] m_entries;

    public Environment() {
    }

    public void setAppConfigurationEntry(AppConfigurationEntry[] entries) {
        m_entries = entries;
    }
}
