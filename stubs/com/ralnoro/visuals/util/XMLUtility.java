// Stand-in for the maker's visuals.util library (not available): finds files (icons, XML definitions) on the class path.
package com.ralnoro.visuals.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Class path helpers of the XML menu, tool bar and popup classes.
 */
public class XMLUtility
{
    /**
     * Returns the class path URL of a resource.
     * @param file
     *              Resource path, e.g. "com/ralnoro/email/client/res/Save.gif"
     * @return the URL of the resource.
     * @throws IOException if the class path holds no such resource.
     */
    public static URL urlFromFile(String file) throws IOException
    {
        String path = file.startsWith("/") ? file.substring(1) : file;
        URL url = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            url = loader.getResource(path);
        }
        if (url == null) {
            url = XMLUtility.class.getClassLoader().getResource(path);
        }
        if (url == null) {
            throw new FileNotFoundException(file);
        }
        return url;
    }
}
