// Stand-in for the maker's platform-services library (not available): a metadata repository and the server holding it.
package com.ralnoro.services.information;

public interface RepositoryInterface {
    Object getServer();
}
