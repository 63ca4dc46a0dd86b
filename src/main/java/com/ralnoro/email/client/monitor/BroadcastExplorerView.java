package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.BroadcastCellRenderer;
import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.BroadcastModel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.TableSorter;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The broadcast explorer view: the tree of broadcast groups on the left and the broadcasts of the
 * selected group on the right. The root node stands for the top level and has no group. Group
 * commands (new, rename, delete, report) act on the selected group; broadcast commands act on the
 * selected rows through the list popup. Delete and rename act on whichever of the two last had
 * the focus.
 */
public class BroadcastExplorerView extends JPanel implements ChangeListener, ListSelectionListener, TreeSelectionListener, TreeExpansionListener
{
    private static final long serialVersionUID = 1L;

    JTree tree;
    DefaultMutableTreeNode root;
    JTable table;
    JScrollPane scrollPane;
    JSplitPane splitPane;
    BroadcastModel model;
    BulkEmailMonitor monitor;
    JTabbedPane m_tabber = null;
    Properties m_props = EmailServerClientUtils.getProperties();
    BroadcastPopup listPopup = null;

    /** True while the tree, rather than the list, last had the focus */
    private boolean m_tree_focus = false;

    /** Set while the tree is rebuilt, so the selection events of the rebuild load nothing */
    private boolean m_building = false;

    /** Set at the end of the constructor; until then the monitor's menus are left alone */
    private boolean m_constructed = false;

    /** False in the list view: every broadcast listed, without the group tree */
    private boolean m_explorer_view = true;

    /**
     * @param tabber the tabbed pane holding this view, or null when it is not in one
     * @param emailMonitor the monitor
     */
    public BroadcastExplorerView(JTabbedPane tabber, BulkEmailMonitor emailMonitor)
    {
        monitor = emailMonitor;
        m_tabber = tabber;
        try
        {
            // No load yet; the rows are read when a group is selected.
            model = new BroadcastModel(emailMonitor.getServerInterface(), (BulkEmailBroadcastGroup) null, false);
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
        }

        // group tree
        root = new DefaultMutableTreeNode(new GroupInfo(null, emailMonitor.getServerInterface()));
        tree = new JTree(new DefaultTreeModel(root));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        try
        {
            ImageIcon folder = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailFolder.gif"));
            DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            renderer.setLeafIcon(folder);
            renderer.setOpenIcon(folder);
            renderer.setClosedIcon(folder);
            tree.setCellRenderer(renderer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Broadcasts dropped on the tree move into the group the drag selects.
        tree.setDragEnabled(true);
        tree.setTransferHandler(new GroupTreeTransferHandler(monitor));
        tree.addTreeSelectionListener(this);
        tree.addTreeExpansionListener(this);
        JScrollPane treePane = new JScrollPane(tree);

        // broadcast list, as in the list view
        TableSorter sorter = new TableSorter(model);
        table = new JTable(sorter);
        sorter.setTableHeader(table.getTableHeader());
        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn column = null;
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
        {
            column = table.getColumnModel().getColumn(i);
            switch (i)
            {
                case 0:
                    column.setPreferredWidth(200);
                    break;
                case 1:
                    column.setPreferredWidth(75);
                    break;
                case 2:
                case 5:
                    column.setPreferredWidth(150);
                    break;
                case 3:
                case 4:
                    column.setPreferredWidth(250);
                    break;
            }
        }
        listPopup = new BroadcastPopup(table, monitor);
        table.addMouseListener(listPopup);
        scrollPane.addMouseListener(listPopup);
        // Column 0 holds the BroadcastItem of each row.
        table.getColumnModel().getColumn(0).setCellRenderer(new BroadcastCellRenderer(emailMonitor));
        table.setDragEnabled(true);
        table.setTransferHandler(new BroadcastTransferHandler(emailMonitor.getServerInterface()));
        table.getSelectionModel().addListSelectionListener(this);

        tree.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e)
            {
                m_tree_focus = true;
                stateChanged(null);
            }
        });
        table.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e)
            {
                m_tree_focus = false;
                stateChanged(null);
            }
        });

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, scrollPane);
        splitPane.setDividerLocation(200);
        splitPane.setOneTouchExpandable(true);
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        if (m_tabber != null)
            m_tabber.getModel().addChangeListener(this);

        refresh();
        m_constructed = true;
    }

    public JTree getTree()
    {
        return tree;
    }

    /**
     * The explorer view shows the group tree and the selected group's broadcasts; the list view
     * hides the tree and lists every broadcast, as the list view of the broadcast tab does.
     */
    public void setExplorerView(boolean expView)
    {
        m_explorer_view = expView;
        splitPane.getLeftComponent().setVisible(expView);
        splitPane.setDividerLocation(expView ? 200 : 0);
        loadGroup();
    }

    /**
     * Rebuilds the group tree from the server, restores the groups' expanded state, and selects
     * the group that was selected before (or the root), which reloads its broadcasts.
     */
    public void refresh()
    {
        BulkEmailServer server = monitor.getServerInterface();
        if (server == null)
        {
            clear();
            return;
        }
        String selectedPath = null;
        GroupInfo selected = getSelectedGroupInfo();
        if (selected != null && selected.getGroup() != null)
            selectedPath = selected.getGroupPath();

        m_building = true;
        root = new DefaultMutableTreeNode(new GroupInfo(null, server));
        try
        {
            // getAllGroups returns the first level with every level below filled in
            addChildren(root, server.getAllGroups(), server);
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
        tree.setModel(new DefaultTreeModel(root));
        expandNodes(root);

        DefaultMutableTreeNode select = findNode(selectedPath);
        if (select == null)
            select = root;
        TreePath path = new TreePath(select.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        m_building = false;
        // The selection above loads nothing, so the list is reloaded once here.
        loadGroup();
    }

    private void addChildren(DefaultMutableTreeNode parent, Vector proxies, BulkEmailServer server)
    {
        if (proxies == null)
            return;
        for (int i = 0; i < proxies.size(); i++)
        {
            BulkEmailBroadcastGroupProxy p = (BulkEmailBroadcastGroupProxy) proxies.get(i);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new GroupInfo(p, server));
            parent.add(node);
            addChildren(node, p.getSubGroupProxies(), server);
        }
    }

    /**
     * The root is always expanded; other groups as they were left.
     */
    private void expandNodes(DefaultMutableTreeNode node)
    {
        if (node == root || ((GroupInfo) node.getUserObject()).getExpanded())
        {
            tree.expandPath(new TreePath(node.getPath()));
            for (int i = 0; i < node.getChildCount(); i++)
                expandNodes((DefaultMutableTreeNode) node.getChildAt(i));
        }
    }

    private DefaultMutableTreeNode findNode(String groupPath)
    {
        if (groupPath == null)
            return null;
        Enumeration en = root.breadthFirstEnumeration();
        while (en.hasMoreElements())
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
            GroupInfo gi = (GroupInfo) n.getUserObject();
            if (n != root && groupPath.equalsIgnoreCase(gi.getGroupPath()))
                return n;
        }
        return null;
    }

    private GroupInfo getSelectedGroupInfo()
    {
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return null;
        return (GroupInfo) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    /**
     * The group selected in the tree; null for the top level or no selection.
     */
    public BulkEmailBroadcastGroup getCurrentGroup()
    {
        GroupInfo gi = getSelectedGroupInfo();
        return gi == null ? null : gi.getGroup();
    }

    /**
     * Reads the broadcasts of the selected group (the top level ones for the root) and waits for
     * them, then updates the status line and the menus.
     */
    private void loadGroup()
    {
        BulkEmailServer server = monitor.getServerInterface();
        if (server == null || model == null)
            return;
        monitor.setBusy(true);
        try
        {
            int mode = monitor.getServerConfig().getServerMode();
            BulkEmailBroadcastGroup g = getCurrentGroup();
            if (!m_explorer_view)
                model.refresh(server, mode, (BulkEmailBroadcastGroup) null).join();
            else if (g == null)
                model.refresh(server, mode, true).join();
            else
                model.refresh(server, mode, g).join();
            table.revalidate();
            model.fireTableDataChanged();
            table.tableChanged(new TableModelEvent(model));
            showCount();
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
        monitor.setBusy(false);
        stateChanged(null);
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        if (!m_building)
            loadGroup();
    }

    public void treeExpanded(TreeExpansionEvent e)
    {
        if (!m_building)
            ((GroupInfo) ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject()).setExpanded(true);
    }

    public void treeCollapsed(TreeExpansionEvent e)
    {
        if (!m_building)
            ((GroupInfo) ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject()).setExpanded(false);
    }

    public void clear()
    {
        if (model != null)
        {
            model.clear();
            table.revalidate();
            model.fireTableDataChanged();
            table.tableChanged(new TableModelEvent(model));
        }
        m_building = true;
        root = new DefaultMutableTreeNode(new GroupInfo(null, monitor.getServerInterface()));
        tree.setModel(new DefaultTreeModel(root));
        m_building = false;
        showCount();
    }

    /**
     * Shows the number of listed broadcasts in the monitor's status line, once it exists.
     */
    private void showCount()
    {
        if (monitor.getStatusLine() == null)
            return;
        String m = EmailServerClientUtils.formatMessage("Monitor.BroadcastCount.txt", Integer.toString(model == null ? 0 : model.getRowCount()));
        monitor.getStatusLine().setText(m);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        stateChanged(null);
    }

    public void stateChanged(ChangeEvent e)
    {
        if (!m_constructed)
            return;
        // Inside a tabbed pane "select_all" is enabled only while tab index 1 is selected, as in
        // the list view.
        if (m_tabber != null)
        {
            monitor.getXMLMenuBar().setItemsState("select_all", m_tabber.getModel().getSelectedIndex() == 1);
        }
        monitor.setDeleteMenuItemState();
        monitor.setRenameMenuItemState();
        monitor.setBroadcastItemsState();
    }

    public void setEnabled(boolean value)
    {
        super.setEnabled(value);
        tree.setEnabled(value);
        table.setEnabled(value);
    }

    public void selectAll()
    {
        table.selectAll();
    }

    /**
     * Selects and shows the row of the broadcast, found by moniker, in the current list.
     */
    public void selectBroadcast(BulkEmailBroadcast b)
    {
        for (int i = 0; i < table.getRowCount(); i++)
        {
            Object o = table.getModel().getValueAt(i, 0);
            if (o instanceof BroadcastItem && ((BroadcastItem) o).getBroadcast().getMoniker().equalsIgnoreCase(b.getMoniker()))
            {
                table.setRowSelectionInterval(i, i);
                table.scrollRectToVisible(table.getCellRect(i, 0, true));
                return;
            }
        }
    }

    private boolean groupSelected()
    {
        return getCurrentGroup() != null;
    }

    public boolean renameAvailable()
    {
        return m_tree_focus ? groupSelected() : listHasSelections();
    }

    public boolean deleteAvailable()
    {
        return m_tree_focus ? groupSelected() : listHasSelections();
    }

    public boolean listHasSelections()
    {
        return table != null && table.getSelectedRow() != -1;
    }

    public boolean listHasDynamicSelection()
    {
        if (table != null)
        {
            int rows[] = table.getSelectedRows();
            for (int i = 0; i < rows.length; i++)
            {
                // Column 1 holds the localized type text.
                String broadcastType = (String) table.getModel().getValueAt(rows[i], 1);
                if (broadcastType.equals(m_props.getProperty("Dynamic.txt")))
                    return true;
            }
        }
        return false;
    }

    /**
     * Asks for a name and creates a group under the selected one (the top level for the root).
     * The tree is rebuilt when the server reports the new group.
     */
    public void newGroup()
    {
        BulkEmailServer s = monitor.getServerInterface();
        if (s == null)
            return;
        Object[] possibilities = null;
        String newGroup = (String) JOptionPane.showInputDialog(monitor,
                m_props.getProperty("BroadcastGroupName.txt"),
                m_props.getProperty("NewGroupDefaultText.txt"),
                JOptionPane.PLAIN_MESSAGE, null, possibilities,
                m_props.getProperty("NewGroupDefaultText.txt"));
        // A null result means the user cancelled.
        if (newGroup == null)
            return;
        if (newGroup.trim().length() == 0)
        {
            JOptionPane.showMessageDialog(monitor, m_props.getProperty("BlankName.txt"), m_props.getProperty("Blank.txt"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {
            s.createGroup(getCurrentGroup(), newGroup.trim());
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(monitor, e);
        }
    }

    public void processRename()
    {
        if (!m_tree_focus)
        {
            listPopup.renameBroadcast();
            return;
        }
        BulkEmailBroadcastGroup g = getCurrentGroup();
        if (g == null)
            return;
        try
        {
            Object[] possibilities = null;
            String newName = (String) JOptionPane.showInputDialog(monitor,
                    m_props.getProperty("RenameGroup.txt"),
                    m_props.getProperty("RenameGroup.txt"),
                    JOptionPane.PLAIN_MESSAGE, null, possibilities, g.getName());
            if (newName == null)
                return;
            if (newName.trim().length() == 0)
            {
                JOptionPane.showMessageDialog(monitor, m_props.getProperty("BlankName.txt"), m_props.getProperty("Blank.txt"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            monitor.getServerInterface().renameGroup(g, newName.trim());
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(monitor, e);
        }
    }

    public void processDelete()
    {
        if (m_tree_focus)
            deleteGroup();
        else
            deleteBroadcasts();
    }

    /**
     * Deletes the selected group and everything in it after confirmation (No is the default).
     */
    private void deleteGroup()
    {
        BulkEmailBroadcastGroup g = getCurrentGroup();
        if (g == null)
            return;
        try
        {
            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            int n = JOptionPane.showOptionDialog(monitor,
                    EmailServerClientUtils.formatMessage("DeleteGroup2.txt", g.getName()),
                    m_props.getProperty("DeleteBroadcastGroup.txt"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[1]);
            if (n == JOptionPane.YES_OPTION)
                monitor.getServerInterface().removeGroup(g);
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(monitor, e);
        }
    }

    /**
     * Deletes the selected broadcasts after confirmation, as the list view does.
     */
    private void deleteBroadcasts()
    {
        int selected_rows[] = table.getSelectedRows();
        if (selected_rows.length == 0) return;
        Object[] options = new Object[2];
        options[0] = new String(m_props.getProperty("Yes.txt"));
        options[1] = new String(m_props.getProperty("No.txt"));
        int n = JOptionPane.showOptionDialog(monitor, m_props.getProperty("DeleteIt.txt"),
                m_props.getProperty("DeleteBroadcast.txt"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        if (n != JOptionPane.OK_OPTION)
            return;
        // Rows are collected first, because removals change the table.
        Vector items = new Vector();
        for (int j = selected_rows.length - 1; j >= 0; j--)
            items.add(table.getModel().getValueAt(selected_rows[j], 0));
        for (int j = 0; j < items.size(); j++)
        {
            BroadcastItem item = (BroadcastItem) items.get(j);
            try
            {
                BulkEmailBroadcast b = item.getBroadcast();
                // 0 deletes this broadcast, 2 stops the whole delete, any other value skips it.
                int opcode = EmailServerClientUtils.lockBreakDialog(monitor, b);
                if (opcode == 2)
                    return;
                if (opcode != 0)
                    continue;
                // type 9 broadcasts may have dependent RSS feed items
                if (b.getType() == BulkEmailConstants.MULTICHANNEL)
                {
                    Vector affectedFeedItems = monitor.getServerInterface().getDeleteAffectedFeedItems(b.getMoniker());
                    if (affectedFeedItems != null && affectedFeedItems.size() > 0)
                    {
                        String feeds = "";
                        for (int k = 0; k < affectedFeedItems.size(); k++)
                        {
                            RssItem fi = (RssItem) affectedFeedItems.get(k);
                            RssFeedDefinition rfd = monitor.getServerInterface().getRssFeedDefinition(fi.getFeedMoniker());
                            feeds += EmailServerClientUtils.formatMessage("FIList.txt", fi.getTitle(), rfd.getTitle());
                        }
                        n = JOptionPane.showOptionDialog(monitor,
                                EmailServerClientUtils.formatMessage("FIDelWarn.txt", feeds),
                                m_props.getProperty("DeleteBroadcast.txt"),
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, options, options[0]);
                        // Declining keeps this and the remaining broadcasts.
                        if (n != JOptionPane.OK_OPTION)
                            return;
                        monitor.getServerInterface().deleteFeedItems(affectedFeedItems);
                    }
                }
                monitor.getServerInterface().removeEmailBroadcast(b.getMoniker());
            }
            catch (Exception exception)
            {
                EmailServerClientUtils.postExceptionDialog(monitor, exception);
            }
        }
    }

    /**
     * Opens the SAS reports page of the selected group (the top level for the root) in the
     * browser.
     */
    public void processGroupReport()
    {
        try
        {
            BulkEmailServer server = monitor.getServerInterface();
            SASOOBAdapter.isOOBAdapterAvailable(server);
            Locale l = Locale.getDefault();
            String url_tmpl = ServerProperties.getProperty(server, "WebAppURL", null);
            // getGroupReportURL fills {0} server, {1} user, {2} password, {3} group path and
            // {4} group moniker.
            url_tmpl = url_tmpl + "oobreports.jsp?group={3}&gmoniker={4}";
            url_tmpl = url_tmpl + "&server={0}&user={1}&password={2}&internal=true";
            url_tmpl = url_tmpl + "&lcl=" + l.toString();
            String url = server.getGroupReportURL(url_tmpl, getCurrentGroup());
            String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
            Runtime.getRuntime().exec(command);
            monitor.toBack();
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(monitor, e);
        }
    }

    /**
     * True when the path names the group whose broadcasts are listed; null, empty and "\" name
     * the top level. The list view lists every group.
     */
    private boolean isCurrentGroup(String groupPath)
    {
        if (!m_explorer_view)
            return true;
        BulkEmailBroadcastGroup g = getCurrentGroup();
        if (g == null)
            return groupPath == null || groupPath.length() == 0 || groupPath.equals("\\");
        return groupPath != null && groupPath.equalsIgnoreCase(getSelectedGroupInfo().getGroupPath());
    }

    public void addBroadcast(String groupPath, BulkEmailBroadcast b)
    {
        if (model != null && isCurrentGroup(groupPath))
            model.addBroadcast(b);
    }

    public void removeBroadcast(String groupPath, BulkEmailBroadcast b)
    {
        if (model != null)
            model.removeBroadcast(b);
    }

    /**
     * The broadcast is updated in the list when it is in the listed group and dropped from it
     * otherwise.
     */
    public void updateBroadcast(String groupPath, BulkEmailBroadcast b)
    {
        if (model == null)
            return;
        if (isCurrentGroup(groupPath))
            model.updateBroadcast(b);
        else
            model.removeBroadcast(b);
    }

    public void executeBroadcast()
    {
        listPopup.executeBroadcast();
    }

    public void previewBroadcast()
    {
        listPopup.previewBroadcast();
    }

    public void duplicateBroadcast()
    {
        listPopup.duplicateBroadcast();
    }

    public void replicateBroadcast()
    {
        listPopup.replicateBroadcast();
    }

    public void editBroadcastContent()
    {
        listPopup.editBroadcastContent();
    }

    public void editBroadcastHTML()
    {
        listPopup.editBroadcastHTML();
    }

    public void editBroadcastText()
    {
        listPopup.editBroadcastText();
    }

    public void changeResponseTable()
    {
        listPopup.changeResponseTable();
    }

    public void showBroadcastProperties()
    {
        listPopup.showBroadcastProperties();
    }

    public void summarizeBroadcast()
    {
        listPopup.summarizeBroadcast();
    }

    public void queryBroadcast()
    {
        listPopup.queryBroadcast();
    }

    public boolean dynamicBroadcastsSelected()
    {
        return listPopup.dynamicBroadcastsSelected();
    }
}
