// Stand-in for the maker's platform-services library (not available): a search expression for the metadata server.
package com.ralnoro.services.information;

public interface FilterInterface {
}
