/*
 * Lets the user pick the target of a SAS adapter job. For "rss" jobs this is a table of RSS feed
 * definitions; for other job types it is a split pane with a broadcast-group tree on the left and
 * the chosen group's broadcasts on the right. Loading runs on a background thread that hands
 * component changes to the Swing event thread, and the volatile m_initialized flag tells
 * tree-selection handling and getTarget when that loading is done. Tree selections fill the
 * broadcast table, table selections update m_target, and getTarget returns a feed, a group or that
 * target depending on the job type.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.BroadcastCellRenderer;
import com.ralnoro.email.client.BroadcastGroupSelectorPanel;
import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.BroadcastModel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.RunningTester;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.client.TableSorter;
import com.ralnoro.email.client.rss.RssFeedModel;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

public class TargetTab extends JPanel implements TreeSelectionListener, RunningTester,
        ListSelectionListener {
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
    private SASOOBAdapterJob m_job = null;
    /**
     * Starting target passed to the constructor. For non-rss job types it is replaced by whichever
     * broadcast the table selection picks.
     */
    private Object m_target = null;
    private JSplitPane m_split_pane = new JSplitPane();
    /**
     * Reference to this tab for use inside anonymous Runnables, where this would mean the
     * Runnable.
     */
    private TargetTab m_self = null;
    private JTree m_tree = null;
    private BulkEmailBroadcastGroup m_group = null;
    private BulkEmailBroadcast m_broadcast = null;
    private JTable m_table = new JTable();
    /**
     * Unsorted model behind the table's TableSorter. It stays null until the first tree selection
     * builds it, and findGroup sets it back to null to force a rebuild.
     */
    private BroadcastModel m_model = null;
    private BroadcastGroupSelectorPanel m_gp = null;
    private TargetTabPopup m_popup = null;
    private JFrame m_parent = null;
    private JScrollPane m_sp = null;
	/**
	 * Written by both the background and event threads, hence volatile. It stays false until
	 * loading finishes; if the rss load fails, it is never set.
	 */
	private volatile boolean m_initialized = false;

    public TargetTab(JFrame parent, BulkEmailServer server, SASOOBAdapterJob job, Object target) {
        super(new BorderLayout());
        m_parent = parent;
        m_self = this;
        m_server = server;
        m_job = job;
        m_target = target;

        // The job type comparison ignores case, so "RSS" also takes the feed-table path.
        if (!job.getJobType().equalsIgnoreCase("rss")) {
            add(m_split_pane);

            InitThread it = new InitThread();
            it.start();
        } else {
        	m_sp = new JScrollPane(m_table);
            add(m_sp);
            RssInitThread it = new RssInitThread();
            it.start();
        }
    }

    /**
     * Loads the feed definitions, shows the icon in column 0 and preselects the first row, if any.
     */
    private class RssInitThread extends Thread {
        public void run() {
            try {
                Vector feeds = m_server.getRssFeedDefinitions();
                final RssFeedModel model = new RssFeedModel(feeds);
                final ImageIcon ic = new ImageIcon(XMLUtility
                        .urlFromFile("com/ralnoro/email/client/res/FeedIcon.gif"));
                // The model and icon are built off the event thread, and only installing them
                // touches Swing. m_initialized is set after the model is in place, so until then
                // getTarget returns the constructor's target.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_table.setModel(model);
                        m_table.getColumnModel().getColumn(0).setCellRenderer(
                                new IconTableCellRenderer(ic));
                        if (m_table.getRowCount() > 0)
                            m_table.getSelectionModel().addSelectionInterval(0, 0);
                        m_initialized = true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class InitThread extends Thread {
        public void run() {
            try {
                // The selector is built on this background thread. invokeAndWait then places it
                // and the table in the split pane and registers the tree listener before the group
                // lookup below, which runs only after m_gp.join() returns.
                m_gp = new BroadcastGroupSelectorPanel(m_server, null, false);
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        m_sp = new JScrollPane(m_table);
                        m_split_pane.setRightComponent(m_sp);
                        m_split_pane.setLeftComponent(m_gp);
                        m_gp.getTree().addTreeSelectionListener(m_self);
                        m_tree = m_gp.getTree();

                        // The divider position comes from the stored "targetsplitwidth"
                        // preference, or 400 pixels when that is unset.
                        m_split_pane.setDividerLocation(SASCodeEditor.m_prefs.getInt("targetsplitwidth", 400));
                    }
                });

                m_gp.join();

                // A broadcast target is resolved to its group by path through the server. Any
                // other target type leaves m_group null.
                if (m_target instanceof BulkEmailBroadcastGroup) {
                    m_group = (BulkEmailBroadcastGroup) m_target;
                } else if (m_target instanceof BulkEmailBroadcast) {
                    m_broadcast = (BulkEmailBroadcast) m_target;
                    m_group = m_server.getBroadcastGroup(m_broadcast.getGroupPath());
                }

                m_popup = new TargetTabPopup(m_parent, m_server, m_table);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_table.addMouseListener(m_popup);
                        m_sp.addMouseListener(m_popup);
                        m_table.getSelectionModel()
                                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    }
                });

                // When there is a group to show, the flag is set only after findGroup has run on
                // the event thread. Without a group, no tree selection is made and the tab is
                // ready at once.
                if (m_group != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            findGroup();
                            m_initialized = true;
                        }
                    });
                } else {
                    m_initialized = true;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                m_initialized = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        EmailServerClientUtils.postExceptionDialog(m_self, e);
                    }
                });
            }
        }
    }

    /**
     * Walks the tree's visible rows for the node whose group path equals m_group's, ignoring case,
     * and selects and scrolls to the first match. If getGroupPath throws, path stays null and no
     * row matches. A row that fails, for example because its node holds no GroupInfo, is printed
     * and skipped.
     */
    public void findGroup() {
        int count = m_tree.getRowCount();
        String path = null;

        try {
            path = m_group.getGroupPath();
        } catch (Exception e) {
            ;
        }

        for (int i = 0; i < count; i++) {
            try {
                Object o = null;
                o = m_tree.getPathForRow(i).getLastPathComponent();

                DefaultMutableTreeNode node = null;
                node = (DefaultMutableTreeNode) o;

                BroadcastGroupSelectorPanel.GroupInfo ginfo = (BroadcastGroupSelectorPanel.GroupInfo) node
                        .getUserObject();

                if (ginfo.getGroupPath().equalsIgnoreCase(path)) {
                    // Clearing the model makes valueChanged build a fresh model and table setup
                    // for this group. The flag is set first so that valueChanged does not return
                    // early.
                    m_model = null;
                    m_initialized = true;
                    m_tree.setSelectionRow(i);
                    m_tree.scrollRowToVisible(i);
                    // This explicit call covers the case where setSelectionRow fires no event
                    // because the row was already selected.
                    valueChanged((TreeSelectionEvent) null);

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored until loading finishes. On the first selection it builds the BroadcastModel, wraps
     * it in a TableSorter, and sets the column-0 renderer, the column widths and the list
     * listener; it also preselects the target broadcast by moniker. Later selections only
     * repopulate the existing model for the new group.
     */
    public void valueChanged(TreeSelectionEvent e) {
    	if (!m_initialized) {
    		return;
    	}
    	
        DefaultMutableTreeNode node = null;
        BroadcastGroupSelectorPanel.GroupInfo ginfo = null;
        node = (DefaultMutableTreeNode) m_tree.getLastSelectedPathComponent();

        if (node != null) {
            ginfo = (BroadcastGroupSelectorPanel.GroupInfo) node.getUserObject();
            m_group = ginfo.getGroup();

            if (m_model == null) {
                try {
                    if (m_group == null) {
                        // A GroupInfo without a group stands for the root group, which is fetched
                        // by the path "//".
                        m_group = m_server.getBroadcastGroup("//");
                    }

                    BroadcastModel model = new BroadcastModel(m_server, m_group, true);
                    m_table.setModel(model);
                    final TableSorter sorter = new TableSorter(model);
                    m_table.setModel(sorter);
                    m_table.getColumnModel().getColumn(0).
                        setCellRenderer(new BroadcastCellRenderer(this));

                    sorter.setTableHeader(m_table.getTableHeader());
                    m_model = model;
                    m_table.getSelectionModel().addListSelectionListener(this);
                    m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    TableColumn column = null;

                    // Columns 0 to 5 get fixed widths because auto-resize is off; any further
                    // column keeps its default width.
                    for (int i = 0; i < m_table.getColumnModel().getColumnCount();
                            i++) {
                        column = m_table.getColumnModel().getColumn(i);

                        switch (i) {
                        case 0:
                            column.setPreferredWidth(200);
                            break;

                        case 1:
                            column.setPreferredWidth(75);
                            break;

                        case 2:
                            column.setPreferredWidth(150);
                            break;

                        case 3:
                            column.setPreferredWidth(250);
                            break;

                        case 4:
                            column.setPreferredWidth(250);
                            break;

                        case 5:
                            column.setPreferredWidth(150);
                            break;
                        }
                    }

                    // When the tab was opened for a broadcast, its row is preselected by a
                    // case-insensitive moniker match, and the list listener registered above then
                    // makes it the target.
                    if (m_broadcast != null) {
                        int r = m_model.getRowCount();

                        for (int i = 0; i < r; i++) {
                            BroadcastItem item = (BroadcastItem) m_model.getValueAt(i,
                                    0);

                            if (item.getBroadcast().getMoniker()
                                        .equalsIgnoreCase(m_broadcast.getMoniker())) {
                                m_table.getSelectionModel().addSelectionInterval(i, i);

                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    EmailServerClientUtils.postExceptionDialog(this, ex);
                }
            } else {
                try {
                    // The third argument is true when the node has no group, the same case the
                    // first build maps to the root.
                    m_model.populateTableModel(m_server, m_group, m_group == null);
                    m_table.updateUI();
                } catch (Exception ex) {
                    EmailServerClientUtils.postExceptionDialog(this, ex);
                }
            }
        }
    }

    /**
     * Reports no broadcast as running.
     */
    public String isBroadcastRunning(BulkEmailBroadcast b) {
        return null;
    }

    /**
     * For rss jobs, returns the constructor target until loading finishes, then the feed in column
     * 0 of the selected row, throwing if no row is selected. For group jobs, returns the
     * selector's current group, or the root group "//" if none is selected or the selector is not
     * built yet. Other job types return m_target.
     */
    public Object getTarget() throws Exception {
        if (m_job.getJobType().equalsIgnoreCase("rss")) {
        	if (!m_initialized) {
        		return m_target;
        	}
        	
            int pos = m_table.getSelectedRow();

            if (pos == -1) {
                throw new Exception("An RSS must be selected.");
            }

            return m_table.getModel().getValueAt(pos, 0);
        }

        if (m_job.getJobType().equalsIgnoreCase("group")) {
            if (m_gp == null) {
                m_group = null;
            } else {
                m_group = m_gp.getGroup();
            }

            if (m_group != null) {
                return m_group;
            } else {
                return m_server.getBroadcastGroup("//");
            }
        }

        return m_target;
    }

    /**
     * Reads through the table's model, which is the sorter, so the index is the view row. A
     * cleared selection (-1) keeps the previous target. The chosen broadcast is also recorded as
     * the client's last broadcast.
     */
    public void valueChanged(ListSelectionEvent e) {
        int pos = m_table.getSelectedRow();

        if (pos != -1) {
            BroadcastItem item = (BroadcastItem) m_table.getModel().getValueAt(pos, 0);
            m_target = item.getBroadcast();
            EmailServerClientUtils.setLastBroadcast(item.getBroadcast());
        }
    }
    
    /**
     * Reads the server's LockSentBroadcasts property. Returns false when there is no server or the
     * lookup throws.
     */
    public boolean lockSentBroadcasts() {
    	try {
    		BulkEmailServer emailServer = m_server;
    		
    		if (emailServer == null) {
    			return false;
    		}
    		return ServerProperties.getBoolean(emailServer, "LockSentBroadcasts");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return false;
    }
}
