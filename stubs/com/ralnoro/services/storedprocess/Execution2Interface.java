// Stand-in for the maker's platform-services library (not available): one running stored process and its data streams.
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;

import java.io.InputStream;
import java.io.OutputStream;

public interface Execution2Interface {
    OutputStream getOutputStream(String name) throws ServiceException;

    InputStream getInputStream(String name) throws ServiceException;

    void waitForCompletion() throws ServiceException;

    void destroy();
}
