// Stand-in for the maker's platform-services library (not available): a logged-in user's view of the repositories.
package com.ralnoro.services.user;

import com.ralnoro.services.information.RepositoryInterface;

public interface UserContextInterface {
    RepositoryInterface getRepository(String name);
}
