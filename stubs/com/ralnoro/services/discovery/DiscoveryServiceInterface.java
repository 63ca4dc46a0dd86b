// Stand-in for the maker's platform-services library (not available): finds deployed services.
package com.ralnoro.services.discovery;

public interface DiscoveryServiceInterface {
    /** Makes service findable; called when services are deployed. */
    void addService(Object service);

    /** The first deployed service that matches template, or null. */
    Object findService(ServiceTemplate template);

    void destroy();
}
