// Stand-in for the maker's platform-services library (not available): the process-wide list of deployed services.
package com.ralnoro.services.discovery;

import java.util.Vector;

public class DiscoveryService implements DiscoveryServiceInterface {
    private static DiscoveryService s_instance = new DiscoveryService();

    private Vector m_services = new Vector();

    private DiscoveryService() {
    }

    public static DiscoveryServiceInterface defaultInstance() {
        return s_instance;
    }

    public synchronized void addService(Object service) {
        m_services.add(service);
    }

    public synchronized Object findService(ServiceTemplate template) {
        for (int i = 0; i < m_services.size(); i++) {
            if (template.matches(m_services.get(i)))
                return m_services.get(i);
        }
        return null;
    }

    public synchronized void destroy() {
        m_services.clear();
    }
}
