// Stand-in for the maker's visuals.util library (not available): builds the items of an XML menu bar, tool bar or popup and switches them by name.
package com.ralnoro.visuals.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The items of one XMLMenuBar, XMLToolBar or XMLPopupMenu: builds them from
 * the elements of the definition file (format: see XMLMenuBar), keeps them
 * by name, and sends their commands and help texts to the listeners.
 */
class XMLItems
{
    private Object m_owner;
    private ResourceBundle m_bundle;
    private String m_imageDir;

    /** item name -> Vector of the components of that name */
    private Hashtable m_items = new Hashtable();
    /** dynamic place name -> its (invisible) place holder */
    private Hashtable m_places = new Hashtable();
    /** dynamic place name -> Vector of the items added there at run time */
    private Hashtable m_dynamic = new Hashtable();
    /** radio group name -> ButtonGroup */
    private Hashtable m_groups = new Hashtable();

    private Vector m_commandListeners = new Vector();
    private Vector m_helpListeners = new Vector();

    /**
     * @param owner       source of the events sent
     * @param bundleName  bundle of the labels: a base name, or a folder
     *                    ("com/ralnoro/email/client/res/") standing for the
     *                    PropertyBundle of the package that holds the folder
     * @param imageDir    class path folder of the icons
     */
    XMLItems(Object owner, String bundleName, String imageDir)
    {
        m_owner = owner;
        m_imageDir = imageDir == null ? "" : imageDir;
        String base = bundleName.replace('\\', '/');
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
            if (base.endsWith("/res")) {
                base = base.substring(0, base.length() - 4);
            }
            base = base + "/PropertyBundle";
        }
        try {
            m_bundle = ResourceBundle.getBundle(base.replace('/', '.'));
        } catch (MissingResourceException e) {
            m_bundle = null;
        }
    }

    /** Reads the definition file from the class path and checks its root element. */
    static Element load(String xmlFile, String rootTag) throws XMLVisualException
    {
        Element root;
        try {
            InputStream in = XMLUtility.urlFromFile(xmlFile).openStream();
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new XMLVisualException("Cannot read " + xmlFile + ": " + e, e);
        }
        if (!root.getTagName().equals(rootTag)) {
            throw new XMLVisualException(xmlFile + ": root element is <" + root.getTagName() + ">, not <" + rootTag + ">");
        }
        return root;
    }

    /** @return the child elements of an element. */
    static Vector children(Element parent)
    {
        Vector v = new Vector();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                v.addElement(list.item(i));
            }
        }
        return v;
    }

    /** @return the bundle text of a key, or the key itself when the bundle lacks it. */
    String text(String key)
    {
        if (key == null || key.length() == 0) {
            return "";
        }
        try {
            if (m_bundle != null) {
                return m_bundle.getString(key);
            }
        } catch (MissingResourceException e) {
        }
        return key;
    }

    /** @return the icon of that name in the image folder, or null when it is missing. */
    Icon icon(String file)
    {
        if (file == null || file.length() == 0) {
            return null;
        }
        try {
            return new ImageIcon(XMLUtility.urlFromFile(m_imageDir + file));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the items defined by the children of an element (menu, popup) to
     * a JMenu or JPopupMenu.
     */
    void fillMenu(Container menu, Element parent)
    {
        Vector v = children(parent);
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            String tag = e.getTagName();
            if (tag.equals("item")) {
                menu.add(makeMenuItem(e));
            } else if (tag.equals("menu")) {
                menu.add(makeMenu(e));
            } else if (tag.equals("separator")) {
                JPopupMenu.Separator sep = new JPopupMenu.Separator();
                setup(sep, e);
                menu.add(sep);
            } else if (tag.equals("dynamic")) {
                Component place = Box.createRigidArea(new Dimension(0, 0));
                m_places.put(e.getAttribute("name"), place);
                menu.add(place);
            }
        }
    }

    /** Builds a &lt;menu&gt; element and its items. */
    JMenu makeMenu(Element e)
    {
        JMenu menu = new JMenu(text(e.getAttribute("label")));
        Icon icon = icon(e.getAttribute("icon"));
        if (icon != null) {
            menu.setIcon(icon);
        }
        setup(menu, e);
        fillMenu(menu, e);
        return menu;
    }

    /** Builds an &lt;item&gt; element of a menu or popup. */
    JMenuItem makeMenuItem(Element e)
    {
        JMenuItem item;
        String type = e.getAttribute("type");
        if (type.equals("check")) {
            item = new JCheckBoxMenuItem();
        } else if (type.equals("radio")) {
            item = new JRadioButtonMenuItem();
            String group = e.getAttribute("group");
            ButtonGroup bg = (ButtonGroup) m_groups.get(group);
            if (bg == null) {
                bg = new ButtonGroup();
                m_groups.put(group, bg);
            }
            bg.add(item);
        } else {
            item = new JMenuItem();
        }
        item.setText(text(e.getAttribute("label")));
        Icon icon = icon(e.getAttribute("icon"));
        if (icon != null) {
            item.setIcon(icon);
        }
        if (e.getAttribute("accel").length() > 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(e.getAttribute("accel")));
        }
        if (e.getAttribute("selected").equals("true")) {
            item.setSelected(true);
        }
        setup(item, e);
        return item;
    }

    /** Builds a &lt;button&gt; element of a tool bar. */
    JButton makeButton(Element e, boolean iconOnly)
    {
        JButton button = new JButton();
        String label = text(e.getAttribute("label"));
        Icon icon = icon(e.getAttribute("icon"));
        if (icon != null) {
            button.setIcon(icon);
        }
        if (icon == null || !iconOnly) {
            button.setText(label);
        }
        button.setToolTipText(label);
        setup(button, e);
        return button;
    }

    /**
     * Registers a component under its name, applies its starting state and
     * hooks its command and help text.
     */
    void setup(final JComponent c, Element e)
    {
        String name = e.getAttribute("name");
        if (name.length() > 0) {
            register(name, c);
        }
        if (e.getAttribute("enabled").equals("false")) {
            c.setEnabled(false);
        }
        if (e.getAttribute("visible").equals("false")) {
            c.setVisible(false);
        }
        final String command = e.getAttribute("command");
        if (command.length() > 0 && c instanceof AbstractButton && !(c instanceof JMenu)) {
            ((AbstractButton) c).setActionCommand(command);
            ((AbstractButton) c).addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    fireCommand(command);
                }
            });
        }
        String helpKey = e.getAttribute("help");
        if (helpKey.length() == 0) {
            helpKey = e.getAttribute("label");
        }
        if (helpKey.length() > 0) {
            final String help = text(helpKey);
            c.addMouseListener(new MouseAdapter()
            {
                public void mouseEntered(MouseEvent me)
                {
                    fireHelp(c, help, true);
                }

                public void mouseExited(MouseEvent me)
                {
                    fireHelp(c, help, false);
                }
            });
        }
    }

    /** Keeps a component under a name (several components may share one). */
    void register(String name, Component c)
    {
        Vector v = (Vector) m_items.get(name);
        if (v == null) {
            v = new Vector();
            m_items.put(name, v);
        }
        v.addElement(c);
    }

    /** @return the components of the names in a list separated by commas or blanks. */
    private Vector named(String itemList)
    {
        Vector found = new Vector();
        StringTokenizer st = new StringTokenizer(itemList, ", \t");
        while (st.hasMoreTokens()) {
            Vector v = (Vector) m_items.get(st.nextToken());
            if (v != null) {
                found.addAll(v);
            }
        }
        return found;
    }

    void setItemsState(String itemList, boolean state)
    {
        Vector v = named(itemList);
        for (int i = 0; i < v.size(); i++) {
            ((Component) v.elementAt(i)).setEnabled(state);
        }
    }

    void setItemsVisible(String itemList, boolean state)
    {
        Vector v = named(itemList);
        for (int i = 0; i < v.size(); i++) {
            ((Component) v.elementAt(i)).setVisible(state);
        }
    }

    void setSelectedItemsState(String itemList, boolean state)
    {
        Vector v = named(itemList);
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof AbstractButton) {
                ((AbstractButton) v.elementAt(i)).setSelected(state);
            }
        }
    }

    /** @return true when every named item is visible (false when none has the name). */
    boolean getItemsVisible(String itemList)
    {
        Vector v = named(itemList);
        for (int i = 0; i < v.size(); i++) {
            if (!((Component) v.elementAt(i)).isVisible()) {
                return false;
            }
        }
        return v.size() > 0;
    }

    /** Inserts an item after those already added at the &lt;dynamic&gt; place of that name. */
    void addDynamicMenuItem(String place, JMenuItem item)
    {
        Component holder = (Component) m_places.get(place);
        if (holder == null) {
            return;
        }
        Vector added = (Vector) m_dynamic.get(place);
        if (added == null) {
            added = new Vector();
            m_dynamic.put(place, added);
        }
        Container menu = holder.getParent();
        int index = 0;
        while (menu.getComponent(index) != holder) {
            index++;
        }
        menu.add(item, index + 1 + added.size());
        added.addElement(item);
    }

    /** Removes the items added at the &lt;dynamic&gt; place of that name. */
    void removeDynamicMenuItems(String place)
    {
        Vector added = (Vector) m_dynamic.remove(place);
        if (added == null) {
            return;
        }
        for (int i = 0; i < added.size(); i++) {
            Component c = (Component) added.elementAt(i);
            Container menu = c.getParent();
            if (menu != null) {
                menu.remove(c);
            }
        }
    }

    void addCommandListener(XMLCommandListener l)
    {
        m_commandListeners.addElement(l);
    }

    void addHelpListener(XMLHelpListener l)
    {
        m_helpListeners.addElement(l);
    }

    /** Sends a command to every command listener. */
    void fireCommand(String command)
    {
        XMLCommandEvent event = new XMLCommandEvent(m_owner, ActionEvent.ACTION_PERFORMED, command);
        Vector v = (Vector) m_commandListeners.clone();
        for (int i = 0; i < v.size(); i++) {
            ((XMLCommandListener) v.elementAt(i)).processCommand(event);
        }
    }

    private void fireHelp(Component item, String help, boolean show)
    {
        XMLHelpEvent event = new XMLHelpEvent(item, help);
        Vector v = (Vector) m_helpListeners.clone();
        for (int i = 0; i < v.size(); i++) {
            if (show) {
                ((XMLHelpListener) v.elementAt(i)).displayHelp(event);
            } else {
                ((XMLHelpListener) v.elementAt(i)).unDisplayHelp(event);
            }
        }
    }
}
