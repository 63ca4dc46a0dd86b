package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.Serializable;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * This class is used as the user object in tree nodes that represent
 * BulkEmailBroadcastGroups.
 */

public class GroupInfo implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    private BulkEmailBroadcastGroup m_group = null;

    protected BulkEmailServer m_server = null;

    private String m_name = "";

    private String m_group_path = "";

    Properties m_props = EmailServerClientUtils.getProperties();

    private BulkEmailBroadcastGroupProxy m_proxy;

    private String m_key = null;

    /**
     * Constructor.
     */
    public GroupInfo(BulkEmailBroadcastGroupProxy group, BulkEmailServer server) {
        m_server = server;

        m_proxy = group;

        // Fields are set in order, so a failure leaves the rest at their defaults; a failed
        // getRemoteGroup leaves m_group null and the node shows the generic label.
        try {
            m_group = group.getRemoteGroup();
            m_name = group.getName();
            m_group_path = group.getGroupPath();
            m_key = group.getProperties().getProperty("DisplayKey", null);
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the group.
     */
    public BulkEmailBroadcastGroup getGroup() {
        return m_group;
    }

    /**
     * Returns the groupe proxy
     */
    public BulkEmailBroadcastGroupProxy getGroupProxy() {
        return m_proxy;
    }

    /**
     * Returns a display string
     */
    public String toString() {
        // A node with no remote group shows the BulkEmailBroadcasts.txt label.
        if (m_group == null) {
            return m_props.getProperty("BulkEmailBroadcasts.txt");
        }
        if (m_key != null) {
            // DisplayKey names a property holding the label; the raw name is the fallback.
            return m_props.getProperty(m_key, m_name);
        }
        return m_name;
    }

    /**
     * Returns the server
     */
    public BulkEmailServer getEmailServer() {
        return m_server;
    }

    /**
     * Returns the full group path
     */
    public String getGroupPath() {
        return m_group_path;
    }

    /**
     * Allows sorting on group name.
     */
    public int compareTo(Object o) {
        // Compares the display strings of both groups, so a group with a DisplayKey
        // sorts by its label. Anything but a GroupInfo throws ClassCastException.
        GroupInfo go = (GroupInfo) o;
        return toString().compareTo(go.toString());
    }

    private Preferences m_prefs = null;

    /*
     * Returns the preferences node for this group's path
     */
    public Preferences getNodePreferences() {
        // Backslashes become slashes and a leading slash is removed, since Preferences.node treats
        // a leading slash as an absolute path; this keeps the node under the package node. A path
        // the API rejects falls back to the package node, shared by all such groups. The result is
        // cached after the first call.
        try {
            if (m_prefs == null) {
                Preferences base = Preferences.userNodeForPackage(GroupInfo.class);
                String path_str = m_group_path.replace('\\', '/');
                if (path_str.startsWith("/"))
                    path_str = path_str.substring(1);
                m_prefs = base.node(path_str);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            m_prefs = Preferences.userNodeForPackage(GroupInfo.class);
        }
        return m_prefs;
    }

    /*
     * This tells us whether a particular group is expanded or not
     */
    public void setExpanded(boolean v) {
        try {
            Preferences p = getNodePreferences();
            p.putBoolean("expanded", v);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This function will return a "true" or "false"
     */
    public boolean getExpanded() {
        try {
            Preferences p = getNodePreferences();
            // Groups with no stored state start expanded.
            return p.getBoolean("expanded", true);
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
