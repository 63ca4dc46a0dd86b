// Stand-in for the maker's visuals.util library (not available): receives the commands of XML defined menus, tool bars and popups.
package com.ralnoro.visuals.util;

/**
 * Receives an XMLCommandEvent each time an item of an XMLMenuBar,
 * XMLToolBar or XMLPopupMenu it listens to is chosen.
 */
public interface XMLCommandListener
{
    public void processCommand(XMLCommandEvent event);
}
