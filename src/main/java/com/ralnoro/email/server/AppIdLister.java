package com.ralnoro.email.server;

import java.awt.Component;
import java.util.Vector;

/**
 * 
 * A generic example of how to provide a user interface browse list of Application Identifier values.
 * 
 * 
 */

public class AppIdLister
{
    /**
     * Nothing here adds to this list, so it stays empty. The same shared Vector is returned to
     * every caller.
     */
    private static Vector   m_list    = new Vector();
    
    /**
     * Return a generic Vector of values that represent valid Application Identifiers for this
     * installation.
     */
    
    public static Vector getApplicationIdentifiers()
    {
        System.out.println("NOTE: getApplicationIdentifiers() extension invoked.");
        return(m_list);
    }
    
    /**
     * Takes the selected Application Identifier value and correlates that value to the content that will
     * be loaded.
     * 
     * You might store a mapping between Application Identifers and directory locations and use that to
     * return the file(s) of content associated with that identifier.
     * 
     * 
     * @param binfo
     */
    
    public static Object correlateContent(Object binfo)
    {
        System.out.println("NOTE: correlateContent() extension invoked.");
        return(null);
    }
    
    /**
     * This method is invoked when the user hits the BROWSE button to get content from a User Interface perspective -
     * typically a file browse dialog - used to select a file.
     * 
     * You could return the selected file as the return value and GUI would simply populate a file loading widget.
     * 
     * If you chose to do a database query for example, then you would execute the query and write the return stream
     * to a "content" file and return that file.
     * 
     * In the case of database content, you would probably overwrite a known file, e.g. executed_query_result and simply
     * return that filename. At least then only one disk content file (albeit dynamically loaded content) would be
     * left behind.
     * 
     * @param parent The Java component that is asking for the browse.
     * @param type The type of content to return.
     * @param binfo A java object to use to resolve what the Application Identifier is relative to.
     */
    
    public static String browseContent(Component parent, String type, Object binfo)
    {
        System.out.println("NOTE: browseContent() extension invoked.");
        return(null);
    }
}
