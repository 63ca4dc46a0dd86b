package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

/**
 *  Popup menu handler for connections manager panel
 */
public class JDBCConnectionPopup extends MouseAdapter 
                                 implements XMLCommandListener {
    JDBCConnectionPanel m_parent = null;
    XMLPopupMenu popup;
    ResourceBundle m_bundle = JDBCUtils.getResourceBundle();
    String paddr = "";
    
    /**
     * Create popup and associate with parent panel.
     * @param parent The connection panel that handles the popup commands.
     */
    public JDBCConnectionPopup(JDBCConnectionPanel parent) {
        m_parent = parent;
        // If the menu cannot be built, the error is only printed and popup stays null.
        try {
            popup = 
                MuteXMLPopupMenu.
                    create("com/ralnoro/jdbc/util/res/ConnectionPopupMenu.xml",
                           "com/ralnoro/jdbc/util/res/",
                           "com/ralnoro/jdbc/util/res/",
                           1);
            popup.addCommandListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Handle mouse pressed events
     * @param e The mouse event
     */
    public void mousePressed(MouseEvent e) {
        // Some platforms raise the popup trigger on press and others on release, so both events
        // are checked.
        maybeShowPopup(e);
    }

    /**
     * Handle mouse released events
     * @param e The mouse event
     */
    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    /**
     * Show the context menu if the mouse event is a popup trigger
     * @param e The mouse event to process.   
     */
    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Control the availability of the remove menu option
     * @param state true enable, false disable
     */
    public void setRemoveEnabled(boolean state) {
        // Items are addressed as "remove", "add" and "duplicate", while command events carry
        // "_remove_", "_add_" and so on; the two sets of names differ.
        popup.setItemsState("remove",state);
    }
    
    /**
     * Control the availability of the add menu option
     * @param state true enable, false disable
     */
    public void setAddEnabled(boolean state) {
        popup.setItemsState("add",state);
    }
    
    /**
     * Control the availability of the duplicate menu option
     * @param state true enable, false disable
     */
    public void setDuplicateEnabled(boolean state) {
        popup.setItemsState("duplicate",state);
    }
    
    /**
     * Process command events from the popup menu.
     * @param e The event to process
     */
    public void processCommand(XMLCommandEvent e) {
        // Unrecognised commands are ignored. Test has no enable setter, so its item is not toggled
        // here.
        if (e.getCommand().equals("_add_")) {
            m_parent.doAdd();
        }
        else if (e.getCommand().equals("_remove_")) {
            m_parent.doRemove();
        }
        else if (e.getCommand().equals("_test_")) {
            m_parent.doTest();
        }
        else if (e.getCommand().equals("_duplicate_")) {
            m_parent.doDuplicate();
        }
    }
    
}
