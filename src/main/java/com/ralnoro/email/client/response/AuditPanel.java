/*
 * Builds a Swing panel where the user picks an audit table taken from history records, an audit
 * event type and an extra SQL condition, then runs a select on that table and shows the rows in a
 * QueryTable. The constructor builds the widgets and at once calls populate. When the parent frame
 * is visible, populate runs populateImmediate inside a ProgressDialog; otherwise it calls it
 * directly. populateImmediate opens the connection lazily, builds the SQL in formulateWhereClause
 * and hands the result set to the table. A ReadWaiter thread then closes the result set, its
 * statement and the connection once the table model has finished reading; both threads lock on the
 * panel when they touch these fields. The event choice and the filter text are kept in the
 * parent's preferences under keys that start with the moniker.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class AuditPanel extends javax.swing.JPanel implements ActionListener, PrintableQueryPanel {

	private static final long serialVersionUID = 1L;

	private JLabel auditTableLabel = null;

	private JComboBox auditTableCombo = null;

	private JLabel linkLabel = null;

	private JComboBox eventCombo = null;

	private JLabel filterLabel = null;

	private JTextField filterField = null;

	private JScrollPane scrollPane = null;

	private QueryTable responseTable = null;

	private java.sql.Connection m_connection = null;

	private java.sql.ResultSet m_rs = null;

	private JDBCViewerTableModel model = null;

	/**
	 * Raw Vector of HistoryRecord objects; only records that have both an audit table and an audit
	 * provider become combo entries.
	 */
	private Vector historyRecords = null;

	private String moniker = "";

	/**
	 * Label of the first event entry, which means no status condition.
	 */
	private String allEvents = "";

	/**
	 * Table of the most recent query, shown uppercased in print titles.
	 */
	private String table = "";

	private QueryWindow m_qparent = null;
	
	/**
	 * Supplies every label and event name; the event names put in the combo are later matched
	 * against these same values.
	 */
	private java.util.Properties m_props 		 = EmailServerClientUtils.getProperties();

	public AuditPanel(QueryWindow parent, Vector historyRecords, String moniker) {
		m_qparent = parent;
		this.historyRecords = historyRecords;
		this.moniker = moniker;
		// initWindow must run first, because populate reads the selections of the combos it
		// creates.
		initWindow();
		populate();
	}

	/**
	 * Wraps a HistoryRecord for the table combo; its toString "table@uri" is both the shown label
	 * and the key used to drop duplicate entries.
	 */
	private class AuditEntry {

		private HistoryRecord m_record;

		public AuditEntry(HistoryRecord r) {
			m_record = r;
		}

		public String toString() {
			return m_record.getAuditTable() + "@"
					+ m_record.getAuditProvider().getURI();
		}

		public BulkEmailDataProvider getProvider() {
			return m_record.getAuditProvider();
		}

		public String getTable() {
			return m_record.getAuditTable();
		}

	}

	private void initWindow() {
		auditTableLabel = new JLabel(m_props.getProperty("QueryAuditTable.txt"));
		Vector auditList = new Vector();
		// Records whose "table@uri" text is equal ignoring case collapse into one entry; for
		// example AUDIT@x and audit@x give one item, and the first record seen is the one kept.
		for (int i = 0; i < historyRecords.size(); i++) {
			HistoryRecord r = (HistoryRecord) historyRecords.get(i);
			if (r.getAuditTable() != null && r.getAuditProvider() != null) {
				boolean addEntry = true;
				AuditEntry a = new AuditEntry(r);
				for (int z = 0; z < auditList.size(); z++) {
					if (a.toString().equalsIgnoreCase(
							auditList.get(z).toString())) {
						addEntry = false;
					}
				}
				if (addEntry) {
					auditList.add(a);
				}
			}
		}
		// A JComboBox built from a non-empty Vector selects its first element, which becomes the
		// default audit table.
		auditTableCombo = new JComboBox(auditList);

		linkLabel = new JLabel(m_props.getProperty("QueryAuditEvent.txt"));
		// The order matters: the selected index is stored in preferences and restored by position,
		// and index 0 is the all-events entry.
		Vector data = new Vector();
		allEvents = m_props.getProperty("QueryAllAuditEvents.txt");
		data.add(allEvents);
		data.add(m_props.getProperty("QueryEventSent.txt"));
		data.add(m_props.getProperty("QueryEventSendSimulated.txt"));
		data.add(m_props.getProperty("QueryEventFailed.txt"));
		data.add(m_props.getProperty("QueryEventAbort.txt"));
		data.add(m_props.getProperty("QueryEventInvalid.txt"));
		data.add(m_props.getProperty("QueryEventOptout.txt"));
		data.add(m_props.getProperty("QueryEventDuplicate.txt"));
		data.add(m_props.getProperty("QueryEventDynamicAbort.txt"));
		eventCombo = new JComboBox(data);
		// Restores the saved event index from the key moniker + ".audit.event", with 0 (all
		// events) as the default.
		eventCombo.setSelectedIndex(m_qparent.getPreferences().getInt(
				moniker + ".audit.event", 0));

		filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));
		filterField = new JTextField(100);
		filterField.addActionListener(this);
		filterField.setText(m_qparent.getPreferences().get(
				moniker + ".audit.userwhere", ""));

		// The table is labelled with the AuditTab.txt property value.
		responseTable = new QueryTable(m_qparent,m_props.getProperty("AuditTab.txt"));
		responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane = new JScrollPane(responseTable);
		// The table's mouse adapter is also attached to the scroll pane, so clicks outside the
		// table rows reach the same handler.
		scrollPane.addMouseListener(responseTable.getMouseAdapter());

		// These listeners are added only after the saved selection is restored, so setting that
		// selection does not start an extra query.
		eventCombo.addActionListener(this);
		auditTableCombo.addActionListener(this);

		// The grid has three label/field rows, with the label column at weight 1 and the field
		// column at weight 5. Below them the scroll pane spans both columns with weighty 10, so it
		// takes most of the height.
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		int heavy = 5;

		setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 10, 0, 0);
		add(auditTableLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 5, 0, 10);
		add(auditTableCombo, c);
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 10, 0, 0);
		add(linkLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 5, 0, 10);
		add(eventCombo, c);
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 10, 0, 0);
		add(filterLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 5, 0, 10);
		add(filterField, c);
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 10;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new java.awt.Insets(0, 0, 0, 0);
		add(scrollPane, c);
		// Attached after all components are added, because addKeyListeners walks only the children
		// that exist at the time of the call.
		addKeyListeners(this, new cKeyHandler());
		EmailServerClientUtils.setLookAndFeel(this);
	}

	private void populate() {
		// ProgressDialog.exec is given this panel, the name "populateImmediate" and the dialog as
		// the only argument. That method therefore has to stay public and take one ProgressDialog.
		if (m_qparent.getFrame().isVisible()) {
			String tit = m_props.getProperty("QueryProgressTitle.txt");
			String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
			ProgressDialog  m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object plist[] = new Object[1];
			plist[0] = (Object) m_OpRequestUI;
			m_OpRequestUI.exec(this, "populateImmediate", plist);
		} else {
			populateImmediate(null);
		}
	}

	/**
	 * Converts the chosen event label to the status literal stored in the table, builds and checks
	 * the SQL, runs it and binds the result to the table. It finally clears the busy cursor and
	 * updates the parent's menu state on every path.
	 */
	public void populateImmediate(ProgressDialog pdlg) {
		setBusy(true);
		AuditEntry a = (AuditEntry) auditTableCombo.getSelectedItem();
		BulkEmailDataProvider dataProvider = a.getProvider();
		String tableName = a.getTable();
		table = tableName;

		try {
			// Done under the panel lock, which ReadWaiter also takes before closing anything. A
			// waiter that still holds an older result set then sees that m_rs differs from its own
			// and leaves the connection open.
			synchronized (this) {
				m_rs = null;
				if (m_connection == null) {
					m_connection = BulkEmailUtils.getDataConnection(dataProvider);
				}
			}
			String auditType = (String) eventCombo.getSelectedItem();

			// Each localized label maps to a fixed status string such as "sent" or "dynamic
			// abort"; the all-events label matches none of them and is left unchanged.
			if (auditType.equals(m_props.getProperty("QueryEventSent.txt")))
				auditType = "sent";
			else if (auditType.equals(m_props.getProperty("QueryEventSendSimulated.txt")))
				auditType = "send simulated";
			else if (auditType.equals(m_props.getProperty("QueryEventFailed.txt")))
				auditType = "failed";
			else if (auditType.equals(m_props.getProperty("QueryEventAbort.txt")))
				auditType = "abort";
			else if (auditType.equals(m_props.getProperty("QueryEventInvalid.txt")))
				auditType = "invalid";
			else if (auditType.equals(m_props.getProperty("QueryEventOptout.txt")))
				auditType = "optout";
			else if (auditType.equals(m_props.getProperty("QueryEventDuplicate.txt")))
				auditType = "duplicate";
			else if (auditType.equals(m_props.getProperty("QueryEventDynamicAbort.txt")))
				auditType = "dynamic abort";

			String whereClause = formulateWhereClause(tableName, auditType, m_connection);
			// When the statement fails validation, the error is shown only if the frame is
			// visible, and the method returns before running any query.
			if (! QueryUtils.validateSQLStatements(whereClause)) {
	              if (this.m_qparent.getFrame().isVisible()) {
	                  pdlg.dispose();
	                  JOptionPane.showMessageDialog(this.m_qparent.getFrame(),m_props.getProperty("QuerySQLError.txt"),EmailServerClientUtils.errorString() , JOptionPane.ERROR_MESSAGE);
	              }
        	      setBusy(false);
        	      m_qparent.setMenuState(); 
	              return;  
			}
			m_rs = getDataRS(m_connection, tableName, whereClause);
			if(m_rs != null){
				model = responseTable.setResultSet(m_rs);
				// ReadWaiter copies m_rs and model in its field initializers, so it has to be
				// created only after both are assigned.
				ReadWaiter r = new ReadWaiter();
				r.start();
			}else{
				responseTable.setModel(null);			
			}
			// The filter text is saved only after a query has run without error.
			m_qparent.getPreferences().put(moniker + ".audit.userwhere",
					filterField.getText());
		} catch (Exception e) {
			if (pdlg != null)
				pdlg.dispose();

			if(m_qparent.getFrame().isVisible()){
			   EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
			}
		}
		
		setBusy(false);
	    m_qparent.setMenuState();
	}

	/**
	 * Runs the complete query on a new Statement. The statement stays open and is closed together
	 * with the result set by ReadWaiter.
	 */
	public static ResultSet getDataRS(Connection c, String table, String query)
		throws Exception {

	   Statement s = c.createStatement();
		return s.executeQuery(query);
	}

	/**
	 * Builds the whole select statement, not just a where clause, with status first and the
	 * broadcast column left out. For columns broadcast, status, id, email, moniker May's and event
	 * sent, it gives " select status,id,email from t where (broadcast='May''s') AND (BessEvent
	 * LIKE '%audit%') AND (status='sent')". Columns are read through m_connection.
	 */
	private String formulateWhereClause(String table, String auditType,
			Connection connection) throws Exception {
		Vector columns = JDBCUtils.getTableColumns(m_connection, table, true);
		String vars = " status";
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).toString().equalsIgnoreCase("status"))
				continue;
			if (columns.get(i).toString().equalsIgnoreCase("broadcast"))
				continue;
			// When the connection's class name contains "teradata", each column after status is
			// wrapped in double quotes.
			if (connection.getClass().toString().indexOf("teradata") != -1) {
				vars = vars + ",\"" + columns.get(i).toString() + "\"";
			} else {
				vars = vars + "," + columns.get(i).toString();
			}
		}
		String whereClause = "select" + vars + " from ";
		whereClause = whereClause + table;
		whereClause = whereClause + " where ";
		// quotes in the broadcast name are doubled so the literal stays intact
		whereClause = whereClause + "(broadcast='" + String.valueOf(moniker).replace("'", "''") + "') AND (BessEvent LIKE '%audit%')";
		// The all-events choice adds no status condition.
		if (auditType != allEvents) {
			whereClause = whereClause + " AND (status='" + auditType + "')";
		}
		String userWhereClause = filterField.getText();
		// Non-blank filter text is appended in parentheses after AND; empty or whitespace-only
		// text is ignored.
		if (userWhereClause != null && userWhereClause.trim().length() > 0) {
			whereClause = whereClause + " AND (" + userWhereClause + ")";
		}
		return whereClause;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		Object source = e.getSource();
		// The event index is saved on every action, whichever component fired it.
		m_qparent.getPreferences().putInt(moniker + ".audit.event",
				eventCombo.getSelectedIndex());

		// A new table, a new event or Enter in the filter field each rerun the query.
		if (source == auditTableCombo) {
			populate();
		} else if (source == eventCombo) {
			populate();
		} else if (source == filterField) {
			populate();
		}
	}

	protected class cKeyHandler extends KeyAdapter {

		public cKeyHandler() {
			super();
		}

		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			default:
				break;
			}
		}
	}

	/**
	 * Adds the handler to every nested component, recursing into each child that is itself a
	 * Container.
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
	 * Call up printing dialog box, and print.
	 */
	public void printDlg(QueryWindow parent) {
		// The title is formatted from the AuditQueryTitle.txt message with the event label and the
		// uppercased table name.
		String tit = EmailServerClientUtils.formatMessage("AuditQueryTitle.txt",
				eventCombo.getSelectedItem().toString(), table.toUpperCase());

		responseTable.printDlg(parent, tit);
	}

	public void pageSetupDlg(QueryWindow parent) {
		responseTable.pageSetupDlg(parent);

	}

	public void printPreviewDlg(QueryWindow parent) {
		String tit = EmailServerClientUtils.formatMessage("AuditQueryTitle.txt",
				 eventCombo.getSelectedItem().toString(), table.toUpperCase());
		
		responseTable.printPreviewDlg(parent, tit);

	}

	/**
	 * Always returns 1, which is Printable.NO_SUCH_PAGE; actual printing goes through
	 * responseTable.
	 */
	public int print(java.awt.Graphics graphics,
			java.awt.print.PageFormat pageFormat, int page)
			throws java.awt.print.PrinterException {
		return 1;
	}
	
	/**
	 * Any exception is swallowed; the fields are reset to null only when both closes succeed.
	 */
	public void closeConnection() {

		try {
			if (m_rs != null)
				m_rs.close();
			if (m_connection != null)
				m_connection.close();
			m_connection = null;
			m_rs = null;
		} catch (Exception e) {
		}

	}
	
	/*
	 * refresh the query results
	 * 
	*/
	public void refresh() {
		// Closing first sets m_connection to null, so populateImmediate opens a new connection.
		closeConnection();
		populate();		
	}
	
	public void saveAs(QueryWindow parent, boolean b) {
		responseTable.saveAs(parent, b);

	}
	
	/**
	 * Waits until the table model has read all rows, then closes the captured result set and
	 * statement. It closes the panel's connection as well only when that result set is still the
	 * current one.
	 */
	class ReadWaiter extends Thread {
		private ResultSet rs = m_rs;
		private JDBCViewerTableModel mdl = model;

		public void run() {
			synchronized (this) {
				try {
					JDBCTableModel jmodel = mdl.getJDBCTableModel();
					// Polls about once per second, using wait(1000) on its own monitor, which it
					// holds through the synchronized block. The loop ends without closing anything
					// if the model is closed first.
					while (!jmodel.isClosed()) {
						if (!jmodel.getDoneWithRead())
							wait(1000);
						if (jmodel.getDoneWithRead()) {
							synchronized (AuditPanel.this) {
								Statement st = rs.getStatement();
								rs.close();
								if (st != null)
									st.close();
								// If a newer query has replaced m_rs, the connection now belongs
								// to that query and is left open.
								if (m_rs == rs) {
									if (m_connection != null)
										m_connection.close();
									m_connection = null;
									m_rs = null;
								}
							}
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void selectAll(QueryWindow parent) {
		responseTable.selectAll(parent);

	}

	public void copy(QueryWindow parent) {
		responseTable.copy(parent);

	}

	public void export(QueryWindow parent, boolean b) {
		responseTable.export(parent, b);

	}
	
	/**
	 * Binds an external result set to the table and returns the viewer model it creates.
	 */
	public com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel setResultSet(
			java.sql.ResultSet rs) {

		return responseTable.setResultSet(rs);
	}
	
	public JTable getTable() {
		return responseTable;
	}
	

	  public void setBusy(boolean isBusy){
		// Switches the busy state of this panel through StaticUtils.
		StaticUtils.setBusy((Component)this, isBusy);
	  }

}
