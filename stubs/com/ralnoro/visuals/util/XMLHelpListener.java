// Stand-in for the maker's visuals.util library (not available): shows and clears the help text of the item under the mouse.
package com.ralnoro.visuals.util;

/**
 * Told when the mouse enters (displayHelp) and leaves (unDisplayHelp) an
 * item of an XMLMenuBar, XMLToolBar or XMLPopupMenu.
 */
public interface XMLHelpListener
{
    public void displayHelp(XMLHelpEvent event);

    public void unDisplayHelp(XMLHelpEvent event);
}
