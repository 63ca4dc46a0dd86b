// Stand-in for the maker's platform-services library (not available): a stored process to run on the server.
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;

public interface StoredProcess2Interface {
    void setParameterValue(String name, String value) throws ServiceException;

    Execution2Interface execute(boolean synchronous, Object results, boolean debug, Object options) throws ServiceException;

    void destroy();
}
