package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.BroadcastCellRenderer;
import com.ralnoro.email.client.BroadcastGroupSelectorPanel;
import com.ralnoro.email.client.BroadcastGroupSelectorPanel.GroupInfo;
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

/**
 * Tab for selecting a target on which the job is to operate.
 * 
 */
public class TargetTab extends JPanel implements TreeSelectionListener, RunningTester, ListSelectionListener {
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	private SASOOBAdapterJob m_job = null;
	private Object m_target = null;
	private JSplitPane m_split_pane = new JSplitPane();
	private TargetTab m_self = null;
	private JTree m_tree = null;
	private BulkEmailBroadcastGroup m_group = null;
	private BulkEmailBroadcast m_broadcast = null;
	private JTable m_table = new JTable();
	private BroadcastModel m_model = null;
	private BroadcastGroupSelectorPanel m_gp = null;
	private TargetTabPopup m_popup = null;
	private JFrame m_parent = null;
	private JScrollPane m_sp = null;
	private volatile boolean m_initialized = false;

	/**
	 * Constructor
	 * 
	 * @param parent The parent frame
	 * @param server The email server
	 * @param job The job definition
	 * @param target The initial target against which the job is to operate
	 */
	public TargetTab(JFrame parent, BulkEmailServer server, SASOOBAdapterJob job, Object target) {
		super(new BorderLayout());
		m_parent = parent;
		m_self = this;
		m_server = server;
		m_job = job;
		m_target = target;
		// Any job type other than "rss" (case-insensitive) gets a group tree beside a broadcast
		// table. "rss" gets a feed table only. Both load on a background thread, so the
		// constructor returns before the server is queried.
		if (job.getJobType().equalsIgnoreCase("rss") == false) {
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
	 * handle initialization in case of RSS feed target
	 */
	private class RssInitThread extends Thread {
		public void run() {
			try {
				Vector feeds = m_server.getRssFeedDefinitions();
				final RssFeedModel model = new RssFeedModel(feeds);
				final ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedIcon.gif"));
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_table.setModel(model);
						m_table.getColumnModel().getColumn(0).setCellRenderer(new IconTableCellRenderer(ic));
						// When there is a feed, the first is preselected so that getTarget has a row
						// to return without the user picking one.
						if (m_table.getRowCount() > 0)
							m_table.getSelectionModel().addSelectionInterval(0, 0);
						// Until this point getTarget returns the target passed to the constructor.
						m_initialized = true;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Init Thread
	 */
	private class InitThread extends Thread {
		public void run() {
			try {
				/** Show group tree */
				m_gp = new BroadcastGroupSelectorPanel(m_server, null, false);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						m_sp = new JScrollPane(m_table);
						m_split_pane.setRightComponent(m_sp);
						m_split_pane.setLeftComponent(m_gp);
						m_gp.getTree().addTreeSelectionListener(m_self);
						m_tree = m_gp.getTree();
						m_split_pane.setDividerLocation(SASCodeEditor.m_prefs.getInt("targetsplitwidth", 400));
					}
				});

				/** Wait for the group panel, then derive the starting group from the target */
				m_gp.join();
				// A group target is used as it is. A broadcast target selects its containing
				// group, looked up by path, and is kept so its row can be highlighted. Any other
				// target leaves m_group null.
				if (m_target instanceof BulkEmailBroadcastGroup) {
					m_group = (BulkEmailBroadcastGroup) m_target;
				} else {
					if (m_target instanceof BulkEmailBroadcast) {
						m_broadcast = (BulkEmailBroadcast) m_target;
						m_group = m_server.getBroadcastGroup(m_broadcast.getGroupPath());
					}
				}
				m_popup = new TargetTabPopup(m_parent, m_server, m_table);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_table.addMouseListener(m_popup);
						m_sp.addMouseListener(m_popup);
						m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					}
				});
				// m_initialized stays false until findGroup has run on the event thread, so tree
				// selection events during setup are ignored. With no starting group the table
				// stays empty until the user picks a group.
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
	 * Show the right group in the group selector 
	 */
	public void findGroup() {
		// Only visible rows are counted, so a group under a collapsed node is not found. If the
		// path cannot be read it stays null, and no row can match it.
		int count = m_tree.getRowCount();
		String path = null;
		try {
			path = m_group.getGroupPath();
		} catch (Exception e) {
		}
		for (int i = 0; i < count; i++) {
			try {
				Object o = m_tree.getPathForRow(i).getLastPathComponent();
				DefaultMutableTreeNode node = null;
				node = (DefaultMutableTreeNode) o;
				GroupInfo ginfo = (GroupInfo) node.getUserObject();
				if (ginfo.getGroupPath().equalsIgnoreCase(path) == false)
					continue;
				// Clearing the model sends valueChanged down the first-build branch, which also
				// highlights the starting broadcast. setSelectionRow fires valueChanged through
				// the listener only if the selection changes, so the explicit call below makes
				// sure the table is filled either way.
				m_model = null; /* Make sure model is rebuilt */
				m_initialized = true; /* Enable processing */
				m_tree.setSelectionRow(i);
				m_tree.scrollRowToVisible(i);
				valueChanged((TreeSelectionEvent) null);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tree selection event handling
	 */
	public void valueChanged(TreeSelectionEvent e) {
		/** do nothing at init time */
		if (!m_initialized)
			return;
		DefaultMutableTreeNode node = null;
		GroupInfo ginfo = null;
		// The event argument is never used; the selection is read from the tree, so findGroup can
		// pass null.
		node = (DefaultMutableTreeNode) m_tree.getLastSelectedPathComponent();
		if (node == null)
			return;
		ginfo = (GroupInfo) node.getUserObject();
		m_group = ginfo.getGroup();

		/** Build the table model the first time */
		if (m_model == null) {
			try {
				if (m_group == null) {
					// A tree node with no group stands for the root, which is loaded as "//".
					m_group = m_server.getBroadcastGroup("//");
				}
				// The table shows a TableSorter over the model, while m_model keeps the unsorted
				// BroadcastModel. The list listener is added only in this branch, so it is
				// registered once.
				BroadcastModel model = new BroadcastModel(m_server, m_group, true);
				m_table.setModel(model);
				TableSorter sorter = new TableSorter(model);
				m_table.setModel(sorter);
				m_table.getColumnModel().getColumn(0).setCellRenderer(new BroadcastCellRenderer(this));
				sorter.setTableHeader(m_table.getTableHeader());
				m_model = model;
				m_table.getSelectionModel().addListSelectionListener(this);
				m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				TableColumn column = null;
				// Columns are sized by index: 0 is 200 wide, 1 is 75, 2 and 5 are 150, 3 and 4 are
				// 250. Any further columns keep their default width.
				for (int i = 0; i < m_table.getColumnModel().getColumnCount(); i++) {
					column = m_table.getColumnModel().getColumn(i);
					switch (i) {
						case 0 :
							column.setPreferredWidth(200);
							break;
						case 1 :
							column.setPreferredWidth(75);
							break;
						case 2 :
						case 5 :
							column.setPreferredWidth(150);
							break;
						case 3 :
						case 4 :
							column.setPreferredWidth(250);
							break;
						default :
							break;
					}
				}
				/** Highlight starting content */
				if (m_broadcast != null) {
					int r = m_model.getRowCount();
					for (int i = 0; i < r; i++) {
						BroadcastItem item = (BroadcastItem) m_model.getValueAt(i, 0);
						// The starting broadcast is matched by moniker, ignoring case, and only
						// the first match is selected.
						if (item.getBroadcast().getMoniker().equalsIgnoreCase(m_broadcast.getMoniker()) == true) {
							m_table.getSelectionModel().addSelectionInterval(i, i);
							return;
						}
					}
				}
				return;
			} catch (Exception ex) {
				EmailServerClientUtils.postExceptionDialog(this, ex);
				return;
			}
		}

		/** Simple repopulation */
		try {
			// Later tree selections refill the existing model. The flag is true when no group is
			// selected.
			m_model.populateTableModel(m_server, m_group, (m_group == null));
			m_table.updateUI();
		} catch (Exception ex) {
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}

	/**
	 * Interface for method call
	 * 
	 * @param b The broadcast
	 * @return Null always in this implementation
	 */
	public String isBroadcastRunning(BulkEmailBroadcast b) {
		return null;
	}

	/**
	 * Retrieves the target the job is to operate on.
	 * 
	 * @return The target object: a feed, a broadcast or a broadcast group
	 */
	public Object getTarget() throws Exception {
		// For "rss", a selected feed row is required once loading is done. For "group", the
		// panel's current group is returned, falling back to the root group "//". Any other job
		// type returns the last broadcast selected in the table, or the initial target.
		if (m_job.getJobType().equalsIgnoreCase("rss") == true) {
			if (m_initialized == false)
				return m_target;
			int pos = m_table.getSelectedRow();
			if (pos == -1) /** A selection needs to be made */
				throw new Exception(EmailServerClientUtils.getProperties().getProperty("RSSSelected.txt"));
			return m_table.getModel().getValueAt(pos, 0);
		} else {
			if (m_job.getJobType().equalsIgnoreCase("group") == true) {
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
		}
		return m_target;
	}

	/** 
	 * valueChanged.
	 * Remembers the selected broadcast as the target and as the last broadcast.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Clearing the selection (row -1) keeps the previous target.
		int pos = m_table.getSelectedRow();
		if (pos != -1) {
			BroadcastItem item = (BroadcastItem) m_table.getValueAt(pos, 0);
			m_target = item.getBroadcast();
			EmailServerClientUtils.setLastBroadcast(item.getBroadcast());
		}
	}

	/**
	 * lockSentBroadcasts
	 * 
	 * Returns the server's LockSentBroadcasts setting, or false if there
	 * is no server or the setting cannot be read.
	 */
	public boolean lockSentBroadcasts() {
		try {
			if (m_server == null)
				return false;
			boolean lock = com.ralnoro.email.rmi.ServerProperties.getBoolean(m_server, "LockSentBroadcasts");
			return lock;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
