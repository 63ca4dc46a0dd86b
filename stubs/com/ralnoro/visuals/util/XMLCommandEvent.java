// Stand-in for the maker's visuals.util library (not available): the event carrying the command name of a chosen menu, tool bar or popup item.
package com.ralnoro.visuals.util;

import java.awt.event.ActionEvent;

/**
 * The command of an XML defined menu item or tool bar button, sent to the
 * XMLCommandListeners when the item is chosen.
 */
public class XMLCommandEvent extends ActionEvent
{
    private static final long serialVersionUID = 1L;

    public XMLCommandEvent(Object source, int id, String command)
    {
        super(source, id, command);
    }

    /** @return the command name of the chosen item, e.g. "_copy_". */
    public String getCommand()
    {
        return getActionCommand();
    }
}
