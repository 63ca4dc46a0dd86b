// Stand-in for the maker's visuals.util library (not available): a menu bar built from an XML definition file on the class path.
package com.ralnoro.visuals.util;

import java.util.Vector;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.w3c.dom.Element;

/**
 * A menu bar built from an XML definition file read from the class path.
 *
 * <p>Format of the definition files of XMLMenuBar, XMLToolBar and
 * XMLPopupMenu (one format for the three; unknown elements are skipped):
 * <pre>
 * &lt;menubar&gt;                                  root of an XMLMenuBar
 *   &lt;menu name="file" label="File.txt"&gt;        a menu (nested menus make submenus)
 *     &lt;item name="open" label="Open.txt" command="_open_" icon="Open.gif" accel="ctrl O"/&gt;
 *     &lt;item name="full" label="FullLog.txt" command="_full_log_" type="check"/&gt;
 *     &lt;item name="list" label="ListView.txt" command="_listview_" type="radio" group="view" selected="true"/&gt;
 *     &lt;separator name="sep1"/&gt;
 *     &lt;dynamic name="DynamicActions"/&gt;        place of the items added at run time
 *   &lt;/menu&gt;
 * &lt;/menubar&gt;
 *
 * &lt;toolbar&gt;                                  root of an XMLToolBar
 *   &lt;button name="open" label="Open.txt" command="_open_" icon="Open.gif"/&gt;
 *   &lt;separator/&gt;
 * &lt;/toolbar&gt;
 *
 * &lt;popup&gt;                                    root of an XMLPopupMenu: the children of a menu
 *   &lt;item .../&gt; &lt;menu ...&gt;...&lt;/menu&gt; &lt;separator/&gt; &lt;dynamic .../&gt;
 * &lt;/popup&gt;
 * </pre>
 * Attributes (all optional):
 * <ul>
 * <li>name: the name the program switches the element by (setItemsState,
 *     setItemsVisible, setSelectedItemsState, getItemsVisible); several
 *     elements may share a name.</li>
 * <li>label: bundle key of the text (the key itself is shown when the bundle
 *     lacks it). The bundle is the one given to the constructor: a base name,
 *     or a folder such as "com/ralnoro/email/client/res/", which stands for the
 *     PropertyBundle of the package holding the folder
 *     (com.ralnoro.email.client.PropertyBundle).</li>
 * <li>command: the command name sent in an XMLCommandEvent to the
 *     XMLCommandListeners when the item or button is chosen.</li>
 * <li>icon: file name in the image folder given to the constructor; a missing
 *     icon gives no icon.</li>
 * <li>help: bundle key of the text sent in an XMLHelpEvent to the
 *     XMLHelpListeners while the mouse is over the element (default: the
 *     label's text).</li>
 * <li>accel: accelerator of a menu item, as javax.swing.KeyStroke reads it
 *     ("ctrl C", "F5", "ctrl shift S").</li>
 * <li>type="check" / type="radio" with group="...": check box or radio
 *     menu item; selected="true" starts it selected.</li>
 * <li>enabled="false", visible="false": starting state.</li>
 * </ul>
 * A tool bar button shows its icon and its label as tool tip; it shows the
 * label as text too unless the options flag 1 is given and the icon exists.
 */
public class XMLMenuBar extends JMenuBar
{
    private static final long serialVersionUID = 1L;

    private XMLItems m_items;

    /***
     * @param xmlFile     class path of the definition file
     * @param bundleName  bundle of the labels
     * @param imageDir    class path folder of the icons
     * @throws XMLVisualException if the definition file cannot be read.
     ***/
    public XMLMenuBar(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        this(xmlFile, bundleName, imageDir, 0);
    }

    /***
     * @param options     option flags (none apply to a menu bar)
     ***/
    public XMLMenuBar(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        m_items = new XMLItems(this, bundleName, imageDir);
        Vector v = XMLItems.children(XMLItems.load(xmlFile, "menubar"));
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            if (e.getTagName().equals("menu")) {
                add(m_items.makeMenu(e));
            }
        }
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

    /** Selects or unselects the named check box / radio items. */
    public void setSelectedItemsState(String itemList, boolean state)
    {
        m_items.setSelectedItemsState(itemList, state);
    }

    /**
     * Adds an item at the &lt;dynamic&gt; place of that name, after the items
     * already added there. The item keeps its own action listeners.
     */
    public void addDynamicMenuItem(String menuName, JMenuItem item)
    {
        m_items.addDynamicMenuItem(menuName, item);
    }

    /** Removes all the items added at the &lt;dynamic&gt; place of that name. */
    public void removeDynamicMenu(String menuName)
    {
        m_items.removeDynamicMenuItems(menuName);
    }

    /** Removes the items added at the &lt;dynamic&gt; place of that name. */
    public void removeDynamicMenuItem(String menuName)
    {
        m_items.removeDynamicMenuItems(menuName);
    }

    /** Sends a command to the command listeners (used by XMLButtonAction). */
    void fireCommand(String command)
    {
        m_items.fireCommand(command);
    }
}
