/*
 * A console tree node for one remote resource group, with a table of the group's files and, in
 * preview mode, an HTML pane of links and thumbnails for the selected rows. The full constructor
 * builds the whole subgroup subtree eagerly, fetching subgroups from the server when the proxy has
 * none. Activating the node loads a fresh GroupModel into the table and installs either the table
 * or a table-over-preview split pane as the console's node component; deactivating saves the
 * splitter position. Popup commands, double clicks, the Delete key and preview hyperlinks act on
 * the selected rows through the server interface or open URLs in a browser. Deletion first runs
 * lock and confirmation dialogs, then hands off to a ProgressDialog that calls doDeleteImmediate
 * by name.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.group.properties.GroupProperties;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.ResourceGroupProxy;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Serves as its own tree user object, so toString gives the tree label. It also listens for table
 * selection, mouse events, preview hyperlinks and popup commands.
 */
public class GroupNode extends BasicNode
        implements ResourceNode, MouseListener, ListSelectionListener, HyperlinkListener {
    private static final long serialVersionUID = 1L;
    /**
     * Used only when previewing: the table goes on top and the preview pane below.
     */
    protected JSplitPane m_split_pane = new JSplitPane();
    /**
     * Read-only HTML pane that valueChanged fills with one link-and-thumbnail row per selected
     * file.
     */
    protected JEditorPane m_image_pane = new JEditorPane();
    protected JScrollPane m_image_sp = new JScrollPane(m_image_pane);
    protected JTable m_res_table = new JTable();
    protected JScrollPane m_scroll_table = new JScrollPane(m_res_table);
    /**
     * Null after the no-arg constructor, so anything that reaches the console needs a node built
     * by the full constructor.
     */
    protected ResourceConsole m_console = null;
    /**
     * Group-level popup shown by displayNodePopup; lpopup is the table-row popup shown by
     * displayPopup. If loading the menu XML throws, the exception is only printed and a field may
     * stay null.
     */
    XMLPopupMenu gpopup;
    XMLPopupMenu lpopup;
    protected ImageIcon m_open_icon = null;
    protected ImageIcon m_close_icon = null;
    protected ResourceGroup m_group = null;
    /**
     * Alias of this, read inside the anonymous Runnable in refresh.
     */
    protected ResourceNode m_me = this;
    protected String m_name = "";
    /**
     * Chooses the split-pane layout, turns on preview building in valueChanged and disables the
     * addurl popup items.
     */
    protected boolean m_previewing = false;
    /**
     * Handed to addFiles and passed unchanged to every child node.
     */
    protected Vector m_allowed_types = null;
    /**
     * Controls whether the add item is enabled in both popups.
     */
    protected boolean m_allow_files = true;

    /**
     * Sets up only the popups, the preview placeholder and the Delete key handler. No group,
     * console or mouse listeners are attached.
     */
    public GroupNode() {
        try {
            gpopup = MuteXMLPopupMenu.create(
                    "com/ralnoro/email/client/res/ResourceGroupPopup.xml", "com/ralnoro/email/client/res/",
                    "com/ralnoro/email/client/res/", 0);
            gpopup.addCommandListener(this);
            lpopup = MuteXMLPopupMenu.create(
                    "com/ralnoro/email/client/res/ResourceTablePopup.xml", "com/ralnoro/email/client/res/",
                    "com/ralnoro/email/client/res/", 0);
            lpopup.addCommandListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        m_image_pane.setEditable(false);
        m_image_pane.setContentType("text/html");
        // Placeholder message text comes from m_props under NoImagesSelected.txt.
        m_image_pane.setText(m_props.getProperty("NoImagesSelected.txt"));
        m_image_pane.addHyperlinkListener(this);
        // addKeyListeners walks the components that exist at this moment, so components added to
        // these containers later do not get the Delete handler.
        cKeyHandler h = new cKeyHandler();
        addKeyListeners(m_scroll_table, h);
        addKeyListeners(m_split_pane, h);
        addKeyListeners(m_image_sp, h);
    }

    /**
     * Copies the proxy's group and name, fills in default folder icons when none are given, and
     * attaches listeners. It then recursively builds child nodes that share the same icons,
     * allowed types, preview and file flags. Any remote failure propagates out of the constructor.
     */
    public GroupNode(ResourceConsole console, ResourceGroupProxy group, ImageIcon open,
            ImageIcon close, Vector types, boolean images, boolean allow_files) throws Exception {
        m_group = (ResourceGroup) group.getRemoteGroup();
        m_name = group.getName();
        m_previewing = images;
        m_allow_files = allow_files;
        m_console = console;
        // The node is its own user object, so the tree renders it through toString.
        setUserObject(this);
        m_open_icon = open;
        m_close_icon = close;
        m_allowed_types = types;
        if (m_close_icon == null) {
            m_close_icon =
                    new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/URLFolder.gif"));
        }
        if (m_open_icon == null) {
            m_open_icon =
                    new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/URLFolderOpen.gif"));
        }
        m_res_table.addMouseListener(this);
        // Each node in the hierarchy registers on the one shared console tree, so a tree mouse
        // event reaches every live GroupNode. refresh undoes this for descendants through
        // unregisterTreeListeners.
        m_console.getTree().addMouseListener(this);
        m_scroll_table.addMouseListener(this);
        cKeyHandler h = new cKeyHandler();
        addKeyListeners(m_scroll_table, h);
        addKeyListeners(m_split_pane, h);
        addKeyListeners(m_image_sp, h);
        // The proxy's cached subgroups are used first; the server is asked only when the proxy
        // returns null.
        Vector subs = group.getSubGroupProxies();
        BulkEmailServer s = m_console.getServerInterface();
        if (subs == null) {
            if (s != null) {
                subs = s.getResourceSubGroupProxies((ResourceGroup) group.getRemoteGroup());
            }
        }
        // Each child constructor repeats this step for its own subgroups, so the full hierarchy is
        // created here rather than on expansion.
        for (int i = 0; i < subs.size(); i++) {
            GroupNode gn = new GroupNode(m_console, (ResourceGroupProxy) subs.get(i), m_open_icon,
                    m_close_icon, m_allowed_types, m_previewing, m_allow_files);
            add(gn);
        }
        // Titles the table border with the ContentsOf.txt message formatted with the group's path.
        Border emptyBorder = BorderFactory.createEtchedBorder();
        TitledBorder title = BorderFactory.createTitledBorder(emptyBorder,
                EmailServerClientUtils.formatMessage("ContentsOf.txt", m_group.getGroupPath()));
        title.setTitlePosition(TitledBorder.ABOVE_TOP);
        m_scroll_table.setBorder(title);
        // Popups are created after the subtree has been built. A failure here is printed and does
        // not abort construction.
        try {
            gpopup = MuteXMLPopupMenu.create(
                    "com/ralnoro/email/client/res/ResourceGroupPopup.xml", "com/ralnoro/email/client/res/",
                    "com/ralnoro/email/client/res/", 0);
            gpopup.addCommandListener(this);
            lpopup = MuteXMLPopupMenu.create(
                    "com/ralnoro/email/client/res/ResourceTablePopup.xml", "com/ralnoro/email/client/res/",
                    "com/ralnoro/email/client/res/", 0);
            lpopup.addCommandListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the tree label, because the node is its own user object.
     */
    public String toString() {
        return m_name;
    }

    /**
     * Replaced on every refreshView and activateNode and null before the first of them. rename,
     * valueChanged and displayPopup read rows through it.
     */
    protected GroupModel m_model = null;

    /**
     * Reloads the file list from the server into a new model without changing the installed
     * component.
     */
    public void refreshView(ResourceConsole console) throws Exception {
        m_model = new GroupModel(console.getServerInterface(), m_group);
        m_res_table.setModel(m_model);
        // Column 0 holds RemoteFile objects; every handler in this class casts column 0 values to
        // RemoteFile.
        m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
        // setModel keeps the same selection model, so removing this listener before adding it
        // keeps a single registration across repeated calls.
        m_res_table.getSelectionModel().removeListSelectionListener(this);
        m_res_table.getSelectionModel().addListSelectionListener(this);
        m_res_table.setDragEnabled(true);
        m_res_table.invalidate();
        m_res_table.repaint();
    }

    /**
     * Repeats the model setup of refreshView, resets the preview to its placeholder, and installs
     * the component that matches the preview flag.
     */
    public void activateNode(ResourceConsole console) throws Exception {
        super.activateNode(console);
        m_model = new GroupModel(console.getServerInterface(), m_group);
        m_res_table.setModel(m_model);
        m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
        m_res_table.getSelectionModel().removeListSelectionListener(this);
        m_res_table.getSelectionModel().addListSelectionListener(this);
        m_res_table.setDragEnabled(true);
        // Removing the listener first keeps a single registration, since the constructor and
        // earlier activations also add it.
        m_image_pane.removeHyperlinkListener(this);
        m_image_pane.setEditable(false);
        m_image_pane.setContentType("text/html");
        m_image_pane.setText(m_props.getProperty("NoImagesSelected.txt"));
        m_image_pane.addHyperlinkListener(this);
        if (m_previewing) {
            m_split_pane.setTopComponent(m_scroll_table);
            m_split_pane.setBottomComponent(m_image_sp);
            m_split_pane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            // The default divider sits at 85% of the console height, e.g. 600 px gives 510. A
            // stored preview_splitter preference overrides it, and the result is raised to at
            // least 100.
            int spos = (int) (m_console.getHeight() * 0.85);
            spos = getNodePreferences().getInt("preview_splitter", spos);
            spos = Math.max(100, spos);
            m_split_pane.setDividerLocation(spos);
            console.setNodeComponent(m_split_pane);
        } else {
            console.setNodeComponent(m_scroll_table);
        }
    }

    /**
     * Saves the divider position under the same preference key that activateNode reads, then
     * clears the console's node component.
     */
    public void deactivateNode(ResourceConsole console) throws Exception {
        super.deactivateNode(console);
        if (m_previewing) {
            getNodePreferences()
                    .putInt("preview_splitter", m_split_pane.getDividerLocation());
        }
        console.setNodeComponent(null);
    }

    /**
     * Detaches every descendant GroupNode's mouse listener from the shared tree before dropping
     * the children. Without this, removed nodes would keep receiving tree events. The tree model
     * is then reloaded for this node.
     */
    public void refresh(ResourceConsole console) throws Exception {
        unregisterTreeListeners(this, console);
        removeAllChildren();
        DefaultTreeModel model = (DefaultTreeModel) console.getTree().getModel();
        model.reload(this);
        // Deferred so expansion runs on the event thread after the reload. It expands whatever
        // children exist at that time.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int c = m_me.getChildCount();
                for (int i = 0; i < c; i++) {
                    DefaultMutableTreeNode mn = (DefaultMutableTreeNode) m_me.getChildAt(i);
                    TreePath tp = new TreePath(mn.getPath());
                    m_console.getTree().expandPath(tp);
                }
            }
        });
    }

    /**
     * Depth first: it descends into each GroupNode child before removing that child's tree
     * listener. Non-GroupNode children are skipped, and the listener of the node passed in is left
     * in place.
     */
    protected static void unregisterTreeListeners(DefaultMutableTreeNode parent, ResourceConsole console) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof GroupNode) {
                GroupNode gn = (GroupNode) parent.getChildAt(i);
                unregisterTreeListeners(gn, console);
                console.getTree().removeMouseListener(gn);
            }
        }
    }

    public Icon getCloseIcon() {
        return m_close_icon;
    }

    /**
     * Returns the closed-folder icon, so a group with no subgroups still looks like a closed
     * folder.
     */
    public Icon getLeafIcon() {
        return m_close_icon;
    }

    public Icon getOpenIcon() {
        return m_open_icon;
    }

    /**
     * Reacts only to a double click whose source is the table, though this node also listens on
     * the tree and the scroll pane. A web-enabled file opens its resource URL; a null URL raises
     * the tracking tier error. Any other file shows a notice, then opens its test URL if WebAppURL
     * is set. Errors from either path are shown in a dialog.
     */
    public void mousePressed(MouseEvent e) {
        if (e.getClickCount() == 2 && e.getSource() instanceof JTable) {
            try {
                int selrow = m_res_table.getSelectedRow();
                if (selrow != -1) {
                    RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrow, 0);
                    // With the "" default, a missing WebEnabled property counts as not web
                    // enabled.
                    if (rf.getProperties().getProperty("WebEnabled", "")
                            .equalsIgnoreCase("true")) {
                        String url = rf.getResourceUrl(m_console.getServerInterface());
                        if (url == null) {
                            throw new Exception("Tracking tier is not defined.");
                        }
                        ContentEditorActions.openInBrowser(url);
                    } else {
                        String warn = EmailServerClientUtils.formatMessage("NoWebAccess.txt",
                                rf.getName());
                        JOptionPane.showMessageDialog(m_console.getFrame(), warn,
                                EmailServerClientUtils.warningString(), JOptionPane.INFORMATION_MESSAGE);
                        if (m_console.getServerInterface().getServerProperties()
                                .getProperty("WebAppURL", null) == null)
                            throw new Exception("WebAppURL is not defined.");
                        ContentEditorActions.openInBrowser(
                                rf.getResourceTestUrl(m_console.getServerInterface()));
                    }
                }
            }
            catch (Exception ex) {
                EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), ex);
            }
        }
    }

    /**
     * Dispatches on the popup command string, ignoring case. _dup_, _export_ and _rename_ work on
     * the first selected row only. _edit_, _open_ and _props_ loop over every selected row, each
     * in its own try, so one failing row does not stop the rest.
     */
    public void processCommand(XMLCommandEvent event) {
        String cmd = event.getCommand();
        if (cmd.equalsIgnoreCase("_group_props_")) {
            GroupProperties pdlg = null;
            try {
                // An existing properties dialog for this group's moniker is brought to the front
                // instead of opening a second one. A failed lookup is printed and leads to a new
                // dialog.
                pdlg = GroupProperties.getGroupProperties(m_group.getMoniker());
            }
            catch (Exception ignore) {
                ignore.printStackTrace();
            }
            if (pdlg == null) {
                pdlg =
                        new GroupProperties(m_console.getFrame(), m_console.getServerInterface(), m_group);
                pdlg.show();
            } else {
                pdlg.toFront();
            }
        } else if (cmd.equalsIgnoreCase("_dup_")) {
            int selpos = m_res_table.getSelectedRow();
            RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selpos, 0);
            duplicateResource(m_console, rf);
        } else if (cmd.equalsIgnoreCase("_export_")) {
            int selpos = m_res_table.getSelectedRow();
            RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selpos, 0);
            exportResource(m_console, m_console.getFrame(), m_console.getServerInterface(), rf);
        } else if (cmd.equalsIgnoreCase("_new_group_")) {
            newGroup(m_console.getFrame(), m_console.getServerInterface(), m_group);
        } else if (cmd.equalsIgnoreCase("_addurl_")) {
            addUrl(m_console.getFrame(), m_console.getServerInterface(), m_group);
        } else if (cmd.equalsIgnoreCase("_delete_group_")) {
            deleteGroup(m_console.getFrame(), m_console.getServerInterface(), m_group);
        } else if (cmd.equalsIgnoreCase("_rename_group_")) {
            renameGroup(m_console.getFrame(), m_console.getServerInterface(), m_group);
        } else if (cmd.equalsIgnoreCase("_add_")) {
            addFiles(m_console, m_console.getFrame(), m_console.getServerInterface(), m_group,
                    m_allowed_types);
        } else if (cmd.equalsIgnoreCase("_delete_")) {
            delete();
        } else if (cmd.equalsIgnoreCase("_rename_")) {
            rename();
        } else if (cmd.equalsIgnoreCase("_edit_")) {
            // Cancelling the lock-break dialog for any row returns at once and skips the remaining
            // rows. Nothing opens unless the server defines WebAppURL.
            int[] selrows = m_res_table.getSelectedRows();
            if (selrows != null && selrows.length > 0) {
                for (int i = 0; i < selrows.length; i++) {
                    try {
                        RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrows[i], 0);
                        int c = EmailServerClientUtils.lockBreakDialog(m_console.getFrame(), rf);
                        if (c != JOptionPane.OK_OPTION) {
                            return;
                        }
                        String m_url_tmpl = m_console.getServerInterface().getServerProperties()
                                .getProperty("WebAppURL", null);
                        if (m_url_tmpl != null) {
                            // The resource path is encoded twice, first into p and again when
                            // appended. For example, "a b/c" becomes "a+b%2Fc" and then
                            // "a%2Bb%252Fc".
                            String p = URLEncoder.encode(rf.getResourcePath(), "UTF-8");
                            m_url_tmpl += "editResource.jsp?resource=" + URLEncoder.encode(p,
                                    "UTF-8");
                            // {0}, {1} and {2} are left as placeholders in the template passed to
                            // getGroupReportURL.
                            m_url_tmpl +=
                                    "&internal=true&server={0}&user={1}" + "&password={2}&internal=true";
                            // Appends the client's default locale, e.g. lcl=en_US.
                            m_url_tmpl += "&lcl=" + Locale.getDefault().toString();
                            String url =
                                    m_console.getServerInterface().getGroupReportURL(m_url_tmpl, null);
                            ContentEditorActions.openInBrowser(url);
                        }
                    }
                    catch (Exception e) {
                        EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), e);
                    }
                }
            }
        } else if (cmd.equalsIgnoreCase("_open_")) {
            int[] selrows = m_res_table.getSelectedRows();
            if (selrows != null && selrows.length > 0) {
                for (int i = 0; i < selrows.length; i++) {
                    try {
                        RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrows[i], 0);
                        // Same web-enabled test as the double-click path; the "false" default
                        // behaves like "" there.
                        if (rf.getProperties().getProperty("WebEnabled", "false")
                                .equalsIgnoreCase("true")) {
                            ContentEditorActions.openInBrowser(
                                    rf.getResourceUrl(m_console.getServerInterface()));
                        } else {
                            String warn = EmailServerClientUtils.formatMessage("NoWebAccess.txt",
                                    rf.getName());
                            JOptionPane.showMessageDialog(m_console.getFrame(), warn,
                                    EmailServerClientUtils.warningString(), JOptionPane.INFORMATION_MESSAGE);
                            if (m_console.getServerInterface().getServerProperties()
                                    .getProperty("WebAppURL", null) == null)
                                throw new Exception("WebAppURL is not defined.");
                            ContentEditorActions.openInBrowser(
                                    rf.getResourceTestUrl(m_console.getServerInterface()));
                        }
                    }
                    catch (Exception e) {
                        EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), e);
                    }
                }
            }
        } else if (cmd.equalsIgnoreCase("_props_")) {
            int[] selrows = m_res_table.getSelectedRows();
            if (selrows != null && selrows.length > 0) {
                for (int i = 0; i < selrows.length; i++) {
                    try {
                        RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrows[i], 0);
                        RemoteFileProperties pdlg = null;
                        // Each file has at most one properties dialog, keyed by resource path; an
                        // open one is brought to the front.
                        pdlg = RemoteFileProperties.getRemoteFileProperties(rf.getResourcePath());
                        if (pdlg == null) {
                            pdlg =
                                    new RemoteFileProperties(m_console.getFrame(), m_console.getServerInterface(), m_group, rf);
                            pdlg.show();
                        } else {
                            pdlg.toFront();
                        }
                    }
                    catch (Exception e) {
                        EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), e);
                    }
                }
            }
        }
    }

    public void setCommandItemsState() {
    }

    /**
     * Sets the table popup's items from the current selection and server properties, then shows it
     * at the mouse position. Rename and duplicate need exactly one selected row.
     */
    public void displayPopup(MouseEvent e) {
        int selpos = m_res_table.getSelectedRow();
        String web_app_url = ServerProperties.getProperty(m_console.getServerInterface(),
                "WebAppURL", null);
        // Export is visible only when WebAppURL is defined; it is enabled below only for a single
        // text file.
        lpopup.setItemsVisible("export", web_app_url != null);
        if (selpos != -1) {
            RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selpos, 0);
            lpopup.setItemsState("openitem", true);
            lpopup.setItemsState("deleteitem", true);
            lpopup.setItemsState("renameitem", m_res_table.getSelectedRowCount() == 1);
            lpopup.setItemsState("dup", m_res_table.getSelectedRowCount() == 1);
            // Decided by the first selected row's MIME type. For example, image/png disables
            // export, and text/html with two rows selected also disables it.
            if (!rf.getMimeType().equalsIgnoreCase("text/plain")
                    && !rf.getMimeType().equalsIgnoreCase("text/html")) {
                lpopup.setItemsState("export", false);
            } else {
                lpopup.setItemsState("export", m_res_table.getSelectedRowCount() == 1);
            }
            lpopup.setItemsState("props", true);
        } else {
            lpopup.setItemsState("openitem", false);
            lpopup.setItemsState("deleteitem", false);
            lpopup.setItemsState("renameitem", false);
            lpopup.setItemsState("dup", false);
            lpopup.setItemsState("props", false);
            lpopup.setItemsState("export", false);
        }
        // Edit is hidden unless exactly one row is selected, WebAppURL is set, the file is
        // text/plain or text/html, and its type is not "link".
        lpopup.setItemsVisible("edit", false);
        try {
            String webAppURL = m_console.getServerInterface().getServerProperties()
                    .getProperty("WebAppURL", null);
            if (m_res_table.getSelectedRowCount() == 1) {
                if (webAppURL != null) {
                    int selected_row = m_res_table.getSelectedRow();
                    RemoteFile rf = (RemoteFile) m_model.getValueAt(selected_row, 0);
                    if (rf.getMimeType().equalsIgnoreCase("text/plain")
                            || rf.getMimeType().equalsIgnoreCase("text/html"))
                        lpopup.setItemsVisible("edit", true);
                    if (rf.getType().equalsIgnoreCase("link")) {
                        lpopup.setItemsVisible("edit", false);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Adding URLs is disabled in preview mode; adding files follows m_allow_files.
        lpopup.setItemsState("addurl", !m_previewing);
        lpopup.setItemsState("add", m_allow_files);
        lpopup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Applies the same addurl and add rules to the group popup before showing it.
     */
    public void displayNodePopup(MouseEvent e) {
        gpopup.setItemsState("addurl", !m_previewing);
        gpopup.setItemsState("add", m_allow_files);
        gpopup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Does nothing without a selection. Every selected row must pass its lock-break dialog before
     * any deletion; one cancel aborts the whole delete. A Yes/No prompt, defaulting to No,
     * follows.
     */
    protected void delete() {
        int selected_row = -1;
        selected_row = m_res_table.getSelectedRow();
        if (selected_row == -1)
            return;
        int[] selected_rows = new int[0];
        selected_rows = m_res_table.getSelectedRows();
        int i = 0;
        for (int j = selected_rows.length - 1; j >= 0; j--, i++) {
            RemoteFile item = (RemoteFile) m_res_table.getValueAt(selected_rows[j], 0);
            int c = EmailServerClientUtils.lockBreakDialog(m_console.getFrame(), item);
            if (c != JOptionPane.OK_OPTION) {
                return;
            }
        }
        try {
            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            int n = JOptionPane.showOptionDialog(m_console.getFrame(),
                    m_props.getProperty("DeleteResources.txt"),
                    m_props.getProperty("DeleteConfirmation.txt"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            if (n == JOptionPane.YES_OPTION) {
                String msg =
                        EmailServerClientUtils.formatMessage("PrepDeleteProgressMsg.txt",
                                Integer.toString(m_res_table.getSelectedRowCount()));
                String tit = m_props.getProperty("DeleteProgressTit.txt");
                ProgressDialog m_OpRequestUI = new ProgressDialog(m_console.getFrame(), msg);
                m_OpRequestUI.setTitle(tit);
                m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
                Object[] plist = new Object[1];
                plist[0] = m_OpRequestUI;
                // The worker is named as a string and takes the progress dialog as its single
                // argument, so it matches the public doDeleteImmediate(ProgressDialog).
                m_OpRequestUI.exec(this, "doDeleteImmediate", plist);
            }
        }
        catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), e);
        }
    }

    /**
     * Re-reads the selection when the progress dialog runs it. When more than one row is selected,
     * it sets the server's resource-loading flag before deleting and clears it afterwards. It then
     * fires a single ResGroupUpdate notification carrying this group. A single deletion skips both
     * steps.
     */
    public void doDeleteImmediate(ProgressDialog pdlg) {
        int selected_row = -1;
        int[] selected_rows = new int[0];
        selected_row = m_res_table.getSelectedRow();
        selected_rows = m_res_table.getSelectedRows();
        int count = m_res_table.getSelectedRowCount();
        if (selected_row == -1)
            return;
        try {
            if (count > 1)
                m_console.getServerInterface().setResourceLoading(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        int i = 0;
        // j walks the selected rows from last to first while i counts up for the progress text.
        // For rows {2,5,7}, row 7 is reported as 1 of 3.
        for (int j = selected_rows.length - 1; j >= 0; j--, i++) {
            RemoteFile item = (RemoteFile) m_res_table.getValueAt(selected_rows[j], 0);
            try {
                pdlg.setMessage(EmailServerClientUtils.formatMessage("DeleteProgressMsg2.txt",
                        item.getName(), Integer.toString(i + 1), Integer.toString(count)));
                m_console.getServerInterface().removeResourceFile(item);
            }
            catch (Exception ouch) {
                pdlg.dispose();
                EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), ouch);
            }
        }
        pdlg.dispose();
        try {
            if (count > 1) {
                m_console.getServerInterface().setResourceLoading(false);
                Properties plist = new Properties();
                plist.put("Group", this.getResourceGroup());
                m_console.getServerInterface().fireServerNotification("ResGroupUpdate", plist);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the first selected file after its lock-break check. A cancelled input dialog returns
     * null and stops here.
     */
    public void rename() {
        try {
            int selected_row = -1;
            selected_row = m_res_table.getSelectedRow();
            if (selected_row == -1)
                return;
            Object[] possibilities = null;
            RemoteFile rf = (RemoteFile) m_model.getValueAt(selected_row, 0);
            int c = EmailServerClientUtils.lockBreakDialog(m_console.getFrame(), rf);
            if (c != JOptionPane.OK_OPTION) {
                return;
            }
            String newName = (String) JOptionPane.showInputDialog(m_console.getFrame(),
                    m_props.getProperty("RenameResourceMsg.txt"),
                    m_props.getProperty("RenameResourceTit.txt"), JOptionPane.PLAIN_MESSAGE, null,
                    possibilities, rf.toString());
            if (newName == null)
                return;
            newName = newName.trim();
            // Keeps the old extension when the new name has none: "logo.png" renamed to "banner"
            // becomes "banner.png", while "banner.jpg" is kept as typed.
            if (newName.indexOf('.') == -1) {
                int epos = rf.getName().lastIndexOf('.');
                if (epos != -1) {
                    String ext = rf.getName().substring(epos);
                    newName += ext;
                }
            }
            m_console.getServerInterface().renameResourceFile(rf, newName);
        }
        catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(m_console.getTree(), e);
        }
    }

    /**
     * Any selection installs a ResourceTransferHandler for dragging. In preview mode with
     * WebAppURL set, it builds an HTML table with a tracker link and a thumbnail for each selected
     * row. Without WebAppURL it returns and leaves the pane unchanged.
     */
    public void valueChanged(ListSelectionEvent e) {
        int selpos = m_res_table.getSelectedRow();
        if (selpos != -1) {
            RemoteFile test = (RemoteFile) m_model.getValueAt(0, 0);
            if (test.getType().equalsIgnoreCase("link")) {
                m_res_table.setTransferHandler(new ResourceTransferHandler(
                        m_console.getServerInterface()));
            } else {
                m_res_table.setTransferHandler(new ResourceTransferHandler(
                        m_console.getServerInterface()));
            }
        }
        if (!m_previewing)
            return;
        try {
            if (selpos != -1) {
                String html = "<html><table border='1'>";
                int[] sels = m_res_table.getSelectedRows();
                int count = m_res_table.getSelectedRowCount();
                String webAppURL = ServerProperties.getProperty(m_console.getServerInterface(),
                        "WebAppURL", null);
                if (webAppURL == null)
                    return;
                BulkEmailServerConnectionInfo info = m_console.getServerInterface()
                        .getConnectionInfo();
                // Server host and port joined as host:port and URL-encoded, so the colon becomes
                // %3A.
                String s = info.getServerHost() + ':' + info.getPort();
                BulkEmailServerConfig c = m_console.getServerInterface().getConfigObject();
                // The id from getSelfId goes into the tracker link; the thumbnail URL below always
                // uses id=1.
                long id = BulkEmailUtils.getSelfId(m_console.getServerInterface());
                s = URLEncoder.encode(s, "UTF-8");
                html += "<tr><th>Link</th><th>Thumb</th></tr>";
                for (int i = 0; i < count; i++) {
                    RemoteFile rf = (RemoteFile) m_model.getValueAt(sels[i], 0);
                    String turl = c.getTrackerHREF();
                    if (turl == null)
                        turl = "";
                    // The tracker href becomes a resource URL by replacing the last "redir" with
                    // "res". A missing href leaves only the query string.
                    String url = turl.replaceFirst("redir(?!.*redir)", "res");
                    // Double-encoded as in _edit_, both in the tracker link and in the thumbnail
                    // URL.
                    String ep = URLEncoder.encode(rf.getResourcePath(), "UTF-8");
                    url += "?id=" + id + "&p=" + URLEncoder.encode(ep, "UTF-8");
                    String url2 = webAppURL + "res.jsp?s=" + s;
                    url2 += "&id=1&p=" + URLEncoder.encode(ep, "UTF-8");
                    html += "<tr><td>" + "<a href=\"" + url + "\">" + rf.getName() + "</a>"
                            + "</td>";
                    html += "<td><img src=\"" + url2 + "\"></td>";
                }
                html += "</table></html>";
                m_image_pane.setText(html);
                m_image_pane.setContentType("text/html");
            } else {
                // Literal text here, unlike the m_props placeholder used in activateNode.
                m_image_pane.setText("No images selected.");
                m_image_pane.setContentType("text/html");
            }
        }
        catch (Exception ex) {
            EmailServerClientUtils.postExceptionDialog(m_console.getTree(), ex);
        }
    }

    /**
     * Acts only on ACTIVATED events. An href that cannot be resolved to a URL, such as the bare
     * query string left when the tracker href is missing, reports the tracking tier error instead
     * of opening a browser.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        try {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                if (e.getURL() == null) {
                    throw new Exception("Tracking tier is not defined.");
                }
                ContentEditorActions.openInBrowser(e.getURL().toString());
            }
        }
        catch (Exception ex) {
            EmailServerClientUtils.postExceptionDialog(m_console.getTree(), ex);
        }
    }

    /**
     * Only the contained components get the listener, not the container passed in. A table inside
     * a scroll pane is reached through the viewport.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {

        // Add the key listener to all the components within the specified container.
        // Recursively add listeners to all the components in all the sub-components.
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; ++iComp) {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container) {
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        }
    }

    /**
     * Maps the Delete key to delete(), which still runs the lock and confirmation dialogs.
     */
    protected class cKeyHandler extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();
            if (eKeyCode == KeyEvent.VK_DELETE) {
                delete();
            }
        }
    }

    /**
     * Goes through getGroup, so an override of getGroup changes this too; doDeleteImmediate puts
     * this value in its ResGroupUpdate notification.
     */
    public ResourceGroup getResourceGroup() {
        return getGroup();
    }

    protected ResourceGroup getGroup() {
        return m_group;
    }

    protected BulkEmailServer getEmailServer() {
        return m_console.getServerInterface();
    }
}
