/*
 * A Swing window that shows the rows of one database table, reached through a data provider, or of
 * a result set handed in by the caller. Commands from the XML-built menu bar, toolbar and popup
 * all go to processCommand. populateTable opens the connection on first use, runs the query with
 * an optional where clause and binds the result set to the table. It then starts a ReadWaiter
 * thread that watches the table model and turns on "next" when exactly 1000 rows were read.
 * Closing the window or the close command releases the connection, the result set and the model
 * before calling exitCheck.
 */
package com.ralnoro.jdbc.util.viewer;

import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionEditor;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The JDBCTableViewer has been designed to provide support for SQL Table views.
 */
public class JDBCTableViewer extends ClientFrame implements XMLCommandListener,
		XMLHelpListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * A per-user preferences node for this package; the where dialog keeps the last clause it was
	 * given under "Table.Where.Clause".
	 */
	public static Preferences m_prefs = Preferences
			.userNodeForPackage(JDBCTableViewer.class);

	/**
	 * The where clause that refresh last applied without error, or null for none; setWindowTitle
	 * appends it to the title.
	 */
	protected String m_where_clause = null;

	private SASJavaHelp sasJH = new SASJavaHelp("bes");

	private MouseHandler m_handler = new MouseHandler();

	private XMLMenuBar menuBar;
	private XMLToolBar toolBar;
	private XMLPopupMenu popup;

	private JLabel status;
	private JScrollPane scrollPane;
	private JDBCTable table;
	private JFrame parent;

	private JDBCDataProvider m_provider;
	private String m_table;
	private String m_title;
	private JDBCTableModel model;

	/**
	 * Opened by populateTable on its first run and reused by every later refresh; dispose closes
	 * it and sets it back to null.
	 */
	private Connection m_connection = null;
	/**
	 * Either the result set passed to the constructor or the one populateTable queried last;
	 * "_next_" binds it to the table again.
	 */
	private ResultSet m_rs = null;

	private ReadWaiter m_read_waiter = null;

	/**
	 * Controls the "jdbc_dialog" and "makecopy" items, and is passed on to viewers opened with
	 * "_vt_".
	 */
	private boolean m_enableConnectionMgr = true;

	/**
	 * Waits until the model has finished reading and then enables "next"
	 * when a full block of 1000 rows was read.
	 */
	class ReadWaiter extends Thread {
		/**
		 * Turns "next" off in both bars while reading runs, so it cannot be used before the row
		 * count is known; this needs menuBar and toolBar to exist already.
		 */
		public ReadWaiter() {
			m_has_next = false;
			menuBar.setItemsState("next", false);
			toolBar.setItemsState("next", false);
		}

		/**
		 * wait(1000) works as a one-second poll, because the loop checks the model's read flag
		 * again after each timeout. When reading is done, the row count picks the state: 1000 rows
		 * means a full block, so "next" is turned on; 742 rows turns it off. If the model is
		 * closed first, the loop ends and the block after it sets the state from the same row
		 * count.
		 */
		public void run() {
			synchronized (this) {
				try {
					while (!model.isClosed()) {
						if (!model.getDoneWithRead()) {
							wait(1000);
						}
						if (model.getDoneWithRead()) {
							if (model.getRowCount() == 1000) {
								toolBar.setItemsState("next", true);
								menuBar.setItemsState("next", true);
								m_has_next = true;
							} else {
								toolBar.setItemsState("next", false);
								menuBar.setItemsState("next", false);
								m_has_next = false;
							}
							return;
						}
					}
				} catch (Exception e) {
				}
			}
			try {
				if (model.getRowCount() == 1000) {
					toolBar.setItemsState("next", true);
					menuBar.setItemsState("next", true);
					m_has_next = true;
				} else {
					toolBar.setItemsState("next", false);
					menuBar.setItemsState("next", false);
					m_has_next = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so m_bundle, m_mgr and m_has_next are
	 * set before initWindow runs, even though they are declared lower down.
	 */
	ResourceBundle m_bundle = JDBCUtils.getResourceBundle();

	/**
	 * Viewer for a named table through a provider; the connection manager items stay enabled.
	 */
	public JDBCTableViewer(JFrame toplevel, JDBCDataProvider p, String table)
			throws Exception {
		super();
		parent = toplevel;
		m_provider = p;
		m_table = table;
		initWindow();
	}

	public JDBCTableViewer(JFrame toplevel, JDBCDataProvider p, String table,
			boolean enableConnectionMgr) throws Exception {
		super();
		parent = toplevel;
		m_provider = p;
		m_table = table;
		m_enableConnectionMgr = enableConnectionMgr;
		initWindow();
	}

	/**
	 * Viewer for a result set the caller already has. m_provider stays null, so refresh, where and
	 * the connection items are turned off, and m_title becomes the window title.
	 */
	public JDBCTableViewer(JFrame toplevel, ResultSet rs, String title)
			throws Exception {
		super();
		parent = toplevel;
		m_rs = rs;
		m_title = title;
		initWindow();
	}

	/**
	 * The manager in effect when this viewer was built. The connection dialogs set it as the
	 * global manager for the time they are open, then put the previous manager back.
	 */
	private JDBCNamedConnectionManager m_mgr = JDBCNamedConnectionFactory
			.getConnectionManager();

	private void initWindow() throws Exception {
		status = new JLabel();
		status.setText("   ");
		Border border = new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(134, 134, 134));
		status.setBorder(border);
		try {
			toolBar = MuteXMLToolBar.create(
					"com/ralnoro/jdbc/util/res/TableViewerTB.xml",
					"com/ralnoro/jdbc/util/res/", "com/ralnoro/jdbc/util/res/",
					1);
			toolBar.setFloatable(false);
			menuBar = MuteXMLMenuBar.create(
					"com/ralnoro/jdbc/util/res/TableViewerMB.xml",
					"com/ralnoro/jdbc/util/res/", "com/ralnoro/jdbc/util/res/",
					0);
			popup = MuteXMLPopupMenu.create(
					"com/ralnoro/jdbc/util/res/TablePopup.xml",
					"com/ralnoro/jdbc/util/res/", "com/ralnoro/jdbc/util/res/",
					0);

			// Boolean.getBoolean reads the system property "ShowTableEditMenuItems". The edit
			// items appear only when it is true and a provider exists.
			boolean showEditItems = Boolean.getBoolean("ShowTableEditMenuItems");
			if (showEditItems && (m_provider != null)) {
				menuBar.setItemsVisible("insert", true);
				menuBar.setItemsVisible("delete", true);
				menuBar.setItemsVisible("DynamicActionSeparator", true);
				menuBar.setItemsVisible("where", true);
				menuBar.setItemsVisible("whereclear", true);
			}
			menuBar.setItemsState("jdbc_dialog", m_enableConnectionMgr);
			menuBar.setItemsState("makecopy", m_enableConnectionMgr);
			// A viewer without a provider never enables the connection items, whatever
			// m_enableConnectionMgr says.
			if (m_provider == null) {
				menuBar.setItemsState("jdbc_dialog", false);
				menuBar.setItemsState("makecopy", false);
			}

			menuBar.addHelpListener(this);
			menuBar.addCommandListener(this);
			toolBar.addHelpListener(this);
			toolBar.addCommandListener(this);
			popup.addHelpListener(this);
			popup.addCommandListener(this);

			getContentPane().add(toolBar, BorderLayout.NORTH);
			setJMenuBar(menuBar);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Before the closes below run, dispose() has already closed m_rs and m_connection and set
		// them to null. So here only the model is normally closed. The first exception skips any
		// close that follows it.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				JDBCTableViewer.this.setVisible(false);
				JDBCTableViewer.this.dispose();
				try {
					if (m_connection != null)
						m_connection.close();
					if (m_rs != null)
						m_rs.close();
					if (model != null)
						model.close();
				} catch (Exception e2) {
				}

				JDBCUtils.exitCheck();
			}
		});

		// "_null_" is only a placeholder id; populateTable replaces it with the table name or
		// "_result_set_".
		table = new JDBCTable("_null_");
		table.getSelectionModel().addListSelectionListener(this);

		// With auto-resize off, columns keep their own widths and the scroll pane scrolls sideways
		// instead of squeezing them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane = new JScrollPane(table);
		table.addMouseListener(m_handler);
		// The handler is also put on the scroll pane, so the popup opens in the empty area below
		// the last row.
		scrollPane.addMouseListener(m_handler);

		Container contentPane = getContentPane();
		contentPane.add(status, BorderLayout.SOUTH);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		try {
			ImageIcon ic = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/jdbc/util/res/TableViewer.gif"));
			setIconImage(ic.getImage());
		} catch (Exception e) {
		}

		setWindowTitle();
		setSize(580, 440);
		setLocationRelativeTo(null);

		// Listeners go only to the components present at this point; anything added later gets
		// none.
		addKeyListeners(this, new cKeyHandler());
		// The first load uses no where clause; an exception from it leaves the constructor.
		populateTable(null);
		setButtonStates();
		menuBar.setItemsState("open", true);
		toolBar.setItemsState("open", true);
	}

	public JDBCDataProvider getProvider() {
		return m_provider;
	}

	public String getTable() {
		return m_table;
	}

	/**
	 * Builds "table@uri - clause", "table@uri" or the given title; for example ORDERS, uri and
	 * "qty > 5" give "ORDERS@uri - qty > 5". If getURI throws, the title stays as it was.
	 */
	private void setWindowTitle() {
		try {
			if ((m_provider != null) && (m_where_clause != null))
				setTitle(m_table + "@" + m_provider.getURI() + " - "
						+ m_where_clause);
			else if (m_provider != null)
				setTitle(m_table + "@" + m_provider.getURI());
			else
				setTitle(m_title);
		} catch (Exception e) {
		}
	}

	/**
	 * Commands are matched by exact string across two if-chains; each command string matches one
	 * branch at most. Long-running dialogs run between setBusy(true) and setBusy(false), which
	 * lock the window and then restore the item states.
	 */
	public void processCommand(XMLCommandEvent evt) {
		String command = null;
		command = evt.getCommand();
		if (command != null) {
			if (command.equals("_next_")) {
				toolBar.setItemsState("next", false);
				menuBar.setItemsState("next", false);
				// Binds the same result set again, so the table is filled from the current cursor
				// position rather than a new query, and a new ReadWaiter decides the state of
				// "next".
				model = table.setResultSet(m_rs).getJDBCTableModel();
				m_read_waiter = new ReadWaiter();
				m_read_waiter.start();
			} else if (command.equals("_insert_")) {
				table.insertRow(this);
			} else if (command.equals("_delete_")) {
				table.deleteRows(this);
			} else if (command.equals("_about_")) {
				setBusy(true);
				AboutDialog aboutDlg = new AboutDialog(this);
				aboutDlg.setVisible(true);
				setBusy(false);
			} else if (command.equals("_save_as_")) {
				setBusy(true);
				table.saveAs(this, true);
				setBusy(false);
			} else if (command.equals("_save_as_sels_")) {
				setBusy(true);
				table.saveAs(this, false);
				setBusy(false);
			} else if (command.equals("_jdbc_config_")) {
				// If reading the current manager fails, oldmgr stays null and null is what gets
				// put back afterwards.
				JDBCNamedConnectionManager oldmgr = null;
				try {
					oldmgr = JDBCNamedConnectionFactory.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(m_mgr);
				} catch (Exception e) {
				}

				setBusy(true);

				try {
					JDBCConnectionEditor jdbcDialog = new JDBCConnectionEditor(
							this, "", false);
					jdbcDialog.post();
				} catch (Exception e) {
					e.printStackTrace();
				}

				setBusy(false);

				JDBCNamedConnectionFactory.setConnectionManager(oldmgr);
			} else if (command.equals("_print_")) {
				setBusy(true);
				table.printDlg(this, m_table);
				setBusy(false);
			}

			if (command.equals("_select_all_")) {
				table.selectAll();
			} else if (command.equals("_copy_")) {
				table.copy(this);
			} else if (command.equals("_make_copy_")) {
				table.makecopy(this);
			} else if (command.equals("_export_")) {
				setBusy(true);
				table.export(this, true);
				setBusy(false);
			} else if (command.equals("_export_sels_")) {
				setBusy(true);
				table.export(this, false);
				setBusy(false);
			} else if (command.equals("_preview_")) {
				setBusy(true);
				table.printPreviewDlg(this, m_table);
				setBusy(false);
			} else if (command.equals("_page_setup_")) {
				setBusy(true);
				table.pageSetupDlg(this);
				setBusy(false);
			} else if (command.equals("_vt_")) // new table viewer
			{
				JDBCNamedConnectionManager oldmgr = null;
				try {
					oldmgr = JDBCNamedConnectionFactory.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(m_mgr);
				} catch (Exception e) {
				}

				setBusy(true);

				// The new viewer has no parent frame and takes on this viewer's connection manager
				// setting; if its constructor fails, no window opens.
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
				boolean execute = openDlg.post();

				if (execute) {
					try {
						JDBCTableViewer viewer = new JDBCTableViewer(null,
								openDlg.getProvider(), openDlg.getTable(),
								m_enableConnectionMgr);
						viewer.setVisible(true);
					} catch (Exception ee) {
					}
				}

				setBusy(false);

				JDBCNamedConnectionFactory.setConnectionManager(oldmgr);
			} else if (command.equals("_close_")) {
				// This is the same cleanup as windowClosing; the overridden dispose() runs first
				// and closes the result set and the connection.
				dispose();

				try {
					if (m_connection != null)
						m_connection.close();
					if (m_rs != null)
						m_rs.close();
					if (model != null)
						model.close();
				} catch (Exception e2) {
				}

				JDBCUtils.exitCheck();
			} else if (command.equals("_help1_")) {
				sasJH.showHelp("bes_intro");
			} else if (command.equals("_help2_")) {
				sasJH.showHelp("bes_jdbctabview");
			} else if (command.equals("_refresh_")) {
				refresh(m_where_clause);
			} else if (command.equals("_where_")) {
				// With possibilities null, the dialog shows a free-text field filled in with the
				// last saved clause. Cancel returns null and changes nothing. The clause is saved
				// even if the query then fails, because refresh handles its own errors.
				Object[] possibilities = null;
				String msg = m_bundle.getString("SQLWhereMessage.txt");
				String tit = m_bundle.getString("SQLWhereTit.txt");
				String df = "";
				df = m_prefs.get("Table.Where.Clause", "");
				String wc = (String) JOptionPane.showInputDialog(this, msg,
						tit,
						JOptionPane.PLAIN_MESSAGE, null, possibilities, df);

				if (wc == null) {
					return;
				}

				refresh(wc);
				m_prefs.put("Table.Where.Clause", wc);
			} else if (command.equals("_where_clear_")) {
				refresh(null);
			}
		}
	}

	/**
	 * m_where_clause and the title change only after populateTable succeeds. On failure an error
	 * dialog is shown, the cursor is reset, and the old clause stays in effect.
	 */
	public void refresh(String wc) {
		try {
			setBusy(true);
			table.clearSelection();
			populateTable(wc);
			setBusy(false);
			m_where_clause = wc;
			setWindowTitle();

		} catch (Exception e) {
			JDBCUtils.postExceptionDialog(this, e);
			setBusy(false);
		}
	}

	/**
	 * A null cursor makes each component use its parent's cursor again. Unlocking enables the
	 * whole tree, so setButtonStates then turns off the items that the selection or the provider
	 * rule out.
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;
		if (busy)
			c = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
		else
			c = null;
		setCursor(c);
		menuBar.setCursor(c);
		toolBar.setCursor(c);
		status.setCursor(c);
		setLocked(busy, getContentPane());
		setLocked(busy, menuBar);
		if (!busy)
			setButtonStates();
	}

	/**
	 * Walks depth first and sets children before their container; nearly every Swing component is
	 * a Container, so the whole subtree is reached.
	 */
	public void setLocked(boolean locked, Container c) {
		Component[] comp = c.getComponents();
		for (int i = 0; i < comp.length; i++) {
			if (comp[i] instanceof Container)
				this.setLocked(locked, (Container) comp[i]);
		}
		c.setEnabled(!locked);
	}

	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
		}
	}

	/**
	 * Adds the handler to every descendant but not to the container passed in.
	 */
	protected void addKeyListeners(Container container,
			cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * The status bar shows the help text of the item under the pointer; unDisplayHelp puts blanks
	 * back so the label keeps its height.
	 */
	public void displayHelp(XMLHelpEvent e) {
		status.setText(e.getHelp());
	}

	public void unDisplayHelp(XMLHelpEvent e) {
		status.setText("    ");
	}

	/**
	 * The 1-pixel frame placed off screen acts as a visible owner for the open-table dialog.
	 * Cancelling the dialog exits with status 0.
	 */
	public static void main(String[] args) {
		JFrame parent = new JFrame(JDBCUtils.getResourceBundle().getString(
				"OpenTable.txt"));
		parent.setBounds(-1000, -1000, 1, 1);
		try {
			ImageIcon ic = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/jdbc/util/res/TableViewer.gif"));
			parent.setIconImage(ic.getImage());
		} catch (Exception e) {
		}
		parent.setVisible(true);

		JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(parent);
		JDBCUtils.centerDialog(openDlg);
		boolean execute = openDlg.post();

		parent.setVisible(false);

		if (execute) {
			try {
				JDBCTableViewer viewer = new JDBCTableViewer(null, openDlg
						.getProvider(), openDlg.getTable());
				viewer.setVisible(true);
			} catch (Exception ee) {
				ee.printStackTrace();
				// No viewer is shown, so the error is reported and the process ends here; the
				// hidden owner frame would keep it running.
				JDBCUtils.postExceptionDialog(parent, ee);
				System.exit(1);
			}
		} else
			System.exit(0);
	}

	/**
	 * A where clause that is only blanks counts as none: "  " becomes null. The previous result
	 * set is closed before the new query; a failure to close is printed, with a stack trace when
	 * "sem.debug" is set, and does not stop the query. A null result set brings up an error dialog
	 * and leaves the table as it was. Otherwise the old model is closed before the table is bound
	 * to the new result set. Any exception is printed and thrown again to the caller.
	 */
	private void populateTable(String wc) throws Exception {
		try {
			if (m_provider != null) {

				if (m_connection == null)
					m_connection = JDBCUtils.getDataConnection(m_provider);

				if (wc != null) {
					if (wc.trim().length() == 0) {
						wc = null;
					}
				}
				if (m_rs != null) {
					try {
						m_rs.close();
					} catch (Exception exp) {
						System.out
								.println("SQLDebug: Exception occurred during closing of the statement: "
										+ exp.getMessage());
						if (Boolean.getBoolean("sem.debug")) {
							exp.printStackTrace();
						}
					}
				}

				ResultSet rs = JDBCUtils
						.getDataRS(m_connection, m_table, wc);
				m_rs = rs;

				if (m_rs == null) {
					JOptionPane
							.showMessageDialog(parent, JDBCUtils
									.formatMessage("ResultSetNull.txt", m_table),
									m_bundle.getString("Error.txt"),
									JOptionPane.ERROR_MESSAGE);
				} else // we have an rs, populate the table
				{
					if (model != null)
						model.close();

					table.setId(m_table);
					model = table.setResultSet(m_rs).getJDBCTableModel();
					m_read_waiter = new ReadWaiter();
					m_read_waiter.start();

					menuBar.setItemsVisible("where", true);
				}
			} else // no provider: show the given result set
			{
				// Without a provider there is no query: the result set given to the constructor is
				// bound as it is.
				table.setId("_result_set_");
				model = table.setResultSet(m_rs).getJDBCTableModel();
				m_read_waiter = new ReadWaiter();
				m_read_waiter.start();
			}
		} catch (Exception eee) {
			eee.printStackTrace();
			throw eee;
		}
	}

	/**
	 * Written by the ReadWaiter thread and read by setButtonStates on the event thread.
	 */
	private boolean m_has_next = false;

	/**
	 * Copy and delete need at least one selected row. The toolbar's "next" follows m_has_next.
	 * Without a provider, refresh and where are turned off; each bar is in its own try, so a
	 * failure in one still lets the others update.
	 */
	public void setButtonStates() {
		int cnt = table.getSelectedRowCount();

		if (cnt > 0) {
			toolBar.setItemsState("copy", true);
			menuBar.setItemsState("copy", true);
			popup.setItemsState("copy", true);
			menuBar.setItemsState("delete", true);
		} else {
			toolBar.setItemsState("copy", false);
			menuBar.setItemsState("copy", false);
			popup.setItemsState("copy", false);
			menuBar.setItemsState("delete", false);
		}
		toolBar.setItemsState("next", m_has_next);
		if (m_provider == null) {
			try {
				menuBar.setItemsState("refresh", false);
				menuBar.setItemsState("where", false);
			} catch (Exception e) {
			}
			try {
				toolBar.setItemsState("refresh", false);
			} catch (Exception e) {
			}
			try {
				popup.setItemsState("refresh", false);
			} catch (Exception e) {
			}
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		setButtonStates();
	}

	/**
	 * The popup trigger is checked on both press and release, since platforms differ in which of
	 * the two events is the trigger.
	 */
	private class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			setButtonStates();
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}

		public void mouseReleased(MouseEvent e) {
			setButtonStates();
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * The result set is closed before its connection, and both fields are then set to null so
	 * later cleanup skips them. An exception from either close also skips the lines after it,
	 * including setting the fields to null.
	 */
	public void dispose() {
		super.dispose();
		scrollPane.removeMouseListener(m_handler);
		table.removeMouseListener(m_handler);
		try {
			if (m_rs != null)
				m_rs.close();
			if (m_connection != null)
				m_connection.close();
			m_connection = null;
			m_rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a URL in the system browser off the event thread; a null URL does nothing, and errors
	 * are shown in a dialog placed relative to the status label.
	 */
	private class ExternalBrowserThread extends Thread {
		String m_current_url;

		public ExternalBrowserThread(String current_url) {
			super();
			m_current_url = current_url;
		}

		public void run() {
			try {
				if (m_current_url != null) {
					JDBCUtils.openInBrowser(m_current_url);
				}
			} catch (Exception ex) {
				Utils.postExceptionDialog(status, ex);
			}
		}
	}
}
