// Stand-in for the maker's visuals.util library (not available): the help text of the menu item or tool bar button under the mouse.
package com.ralnoro.visuals.util;

import java.util.EventObject;

/**
 * Carries the one line help text of the item the mouse is over.
 */
public class XMLHelpEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private String m_help;

    public XMLHelpEvent(Object source, String help)
    {
        super(source);
        m_help = help;
    }

    /** @return the help text of the item. */
    public String getHelp()
    {
        return m_help;
    }
}
