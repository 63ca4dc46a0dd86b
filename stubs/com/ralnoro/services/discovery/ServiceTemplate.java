// Stand-in for the maker's platform-services library (not available): what a caller asks the discovery service for.
package com.ralnoro.services.discovery;

public class ServiceTemplate {
    private Class[] m_types;
    private Object[] m_attributes;

    public ServiceTemplate(Class[] types, Object[] attributes) {
        m_types = types;
        m_attributes = attributes;
    }

    /** True when service offers every type asked for. */
    boolean matches(Object service) {
        for (int i = 0; i < m_types.length; i++) {
            if (!m_types[i].isInstance(service))
                return false;
        }
        return true;
    }
}
