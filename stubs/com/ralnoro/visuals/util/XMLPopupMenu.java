// Stand-in for the maker's visuals.util library (not available): a popup menu built from an XML definition file on the class path.
package com.ralnoro.visuals.util;

import javax.swing.JPopupMenu;

/**
 * A popup menu built from an XML definition file (&lt;popup&gt; root; format:
 * see XMLMenuBar).
 */
public class XMLPopupMenu extends JPopupMenu
{
    private static final long serialVersionUID = 1L;

    private XMLItems m_items;

    /***
     * @param xmlFile     class path of the definition file
     * @param bundleName  bundle of the labels
     * @param imageDir    class path folder of the icons
     * @throws XMLVisualException if the definition file cannot be read.
     ***/
    public XMLPopupMenu(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        this(xmlFile, bundleName, imageDir, 0);
    }

    /***
     * @param options     option flags (none apply to a popup menu)
     ***/
    public XMLPopupMenu(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        m_items = new XMLItems(this, bundleName, imageDir);
        m_items.fillMenu(this, XMLItems.load(xmlFile, "popup"));
    }

    public void addCommandListener(XMLCommandListener listener)
    {
        m_items.addCommandListener(listener);
    }

    public void addHelpListener(XMLHelpListener listener)
    {
        m_items.addHelpListener(listener);
    }

    /** Enables or disables the named items (names separated by commas or blanks). */
    public void setItemsState(String itemList, boolean state)
    {
        m_items.setItemsState(itemList, state);
    }

    /** Shows or hides the named items. */
    public void setItemsVisible(String itemList, boolean state)
    {
        m_items.setItemsVisible(itemList, state);
    }

    /** @return true when the named items are all visible. */
    public boolean getItemsVisible(String itemList)
    {
        return m_items.getItemsVisible(itemList);
    }

    /** Selects or unselects the named check box / radio items. */
    public void setSelectedItemsState(String itemList, boolean state)
    {
        m_items.setSelectedItemsState(itemList, state);
    }
}
