// Stand-in for the maker's platform-services library (not available): where service definitions are read from.
package com.ralnoro.services.deployment;

public interface MetadataSourceInterface {
}
