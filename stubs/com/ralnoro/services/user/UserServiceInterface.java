// Stand-in for the maker's platform-services library (not available): makes user contexts.
package com.ralnoro.services.user;

public interface UserServiceInterface {
    UserContextInterface newUser(String user, String password, String domain);
}
