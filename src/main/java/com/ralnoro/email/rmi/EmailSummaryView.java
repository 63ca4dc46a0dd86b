package com.ralnoro.email.rmi;

import java.io.Serializable;

/**
 * Interface for view definition for a summary table
 * 
 */
public interface EmailSummaryView extends Serializable
{
    /**
     * Get the URL that is used to fetch the XSL resource.
     * 
     * @return The URL to submit to the server to fetch the stream.
     */
    public String getXSLStreamURL();
    
    /**
     * Returns the fully qualified path for the XSL file.  This will
     * be found on the client only.
     *  
     * @return Returns the local file path.
     */
    public String getXSLFilePath();
    
    /**
     * The printable name is something that can be shown to the
     * audience.
     * 
     * @return The printable name.
     */
    public String getPrintableName();
    
    /**
     * The summary name.
     * 
     * @return The summary name.
     */
    public String getName();
    
    /**
     * Returns a best effort string - suitable for combo boxes and lists.
     * 
     * @return The string representation.
     */
    public String toString();
}
