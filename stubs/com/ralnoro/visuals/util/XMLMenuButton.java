// Stand-in for the maker's visuals.util library (not available): a menu item made at run time that carries a command name.
package com.ralnoro.visuals.util;

import javax.swing.JMenuItem;

/**
 * A menu item added to an XMLMenuBar at run time (see
 * XMLMenuBar#addDynamicMenuItem); its action command is the command name.
 */
public class XMLMenuButton extends JMenuItem
{
    private static final long serialVersionUID = 1L;

    public XMLMenuButton()
    {
        super();
    }

    /** Sets the command name of this item, e.g. "_clone_". */
    public void setCommand(String command)
    {
        setActionCommand(command);
    }
}
