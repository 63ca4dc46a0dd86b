// Stand-in for the maker's visuals.util library (not available): the error raised when an XML menu, tool bar or popup definition cannot be read.
package com.ralnoro.visuals.util;

/**
 * Raised when a menu bar, tool bar or popup menu cannot be built from its
 * XML definition file.
 */
public class XMLVisualException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XMLVisualException(String message)
    {
        super(message);
    }

    public XMLVisualException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
