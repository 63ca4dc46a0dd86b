// Stand-in for the maker's platform-services library (not available): a metadata server that objects are searched on.
package com.ralnoro.services.information;

import java.util.List;

public interface MetadataServerInterface {
    List search(FilterInterface filter);
}
