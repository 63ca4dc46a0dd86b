// Stand-in for the maker's platform-services library (not available): a metadata source holding its connection properties (never connected).
package com.ralnoro.services.deployment;

import java.util.Properties;

public class MetadataSourceFactory {
    public static MetadataSourceInterface newMetadataSource(Properties props) {
        return new PropertiesSource(props);
    }

    private static class PropertiesSource implements MetadataSourceInterface {
        private Properties m_props;

        PropertiesSource(Properties props) {
            m_props = props;
        }
    }
}
