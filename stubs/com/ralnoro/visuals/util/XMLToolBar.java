// Stand-in for the maker's visuals.util library (not available): a tool bar built from an XML definition file on the class path.
package com.ralnoro.visuals.util;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JToolBar;

import org.w3c.dom.Element;

/**
 * A tool bar built from an XML definition file (&lt;toolbar&gt; root; format:
 * see XMLMenuBar).
 */
public class XMLToolBar extends JToolBar
{
    private static final long serialVersionUID = 1L;

    /** Option flag: a button with an icon shows no text (its label is the tool tip). */
    private static final int ICONS_ONLY = 1;

    private XMLItems m_items;

    /***
     * @param xmlFile     class path of the definition file
     * @param bundleName  bundle of the labels
     * @param imageDir    class path folder of the icons
     * @throws XMLVisualException if the definition file cannot be read.
     ***/
    public XMLToolBar(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        this(xmlFile, bundleName, imageDir, 0);
    }

    /***
     * @param options     1: buttons with an icon show no text
     ***/
    public XMLToolBar(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        m_items = new XMLItems(this, bundleName, imageDir);
        Vector v = XMLItems.children(XMLItems.load(xmlFile, "toolbar"));
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            if (e.getTagName().equals("button")) {
                addItem(m_items.makeButton(e, (options & ICONS_ONLY) != 0));
            } else if (e.getTagName().equals("separator")) {
                JToolBar.Separator sep = new JToolBar.Separator();
                m_items.setup(sep, e);
                addItem(sep);
            }
        }
    }

    /** Adds one built button or separator to the bar. */
    public void addItem(Component component)
    {
        add(component);
    }

    public void addCommandListener(XMLCommandListener listener)
    {
        m_items.addCommandListener(listener);
    }

    public void addHelpListener(XMLHelpListener listener)
    {
        m_items.addHelpListener(listener);
    }

    /** Enables or disables the named buttons (names separated by commas or blanks). */
    public void setItemsState(String itemList, boolean state)
    {
        m_items.setItemsState(itemList, state);
    }

    /** Shows or hides the named buttons. */
    public void setItemsVisible(String itemList, boolean state)
    {
        m_items.setItemsVisible(itemList, state);
    }
}
