// Stand-in for the maker's platform-services library (not available): deploys a local user service and the stored
// process SEM_EDITCONTENT (EditContentStoredProcess); no metadata server can be had, so searches find nothing.
package com.ralnoro.services.deployment;

import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.storedprocess.EditContentStoredProcess;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.util.List;
import java.util.Vector;

public class ServiceLoader {
    public static void deployServices(MetadataSourceInterface source, Environment environment, DiscoveryServiceInterface discovery) {
        discovery.addService(new LocalUserService());
        discovery.addService(new EditContentStoredProcess());
    }

    private static class LocalUserService implements UserServiceInterface {
        public UserContextInterface newUser(String user, String password, String domain) {
            return new LocalUserContext(user);
        }
    }

    /** A user context of this process only: it was not checked against any server. */
    private static class LocalUserContext implements UserContextInterface {
        private String m_user;

        LocalUserContext(String user) {
            m_user = user;
        }

        public RepositoryInterface getRepository(String name) {
            return new LocalRepository();
        }
    }

    private static class LocalRepository implements RepositoryInterface, MetadataServerInterface {
        public Object getServer() {
            return this;
        }

        /** There is no metadata to search. */
        public List search(FilterInterface filter) {
            return new Vector();
        }
    }
}
