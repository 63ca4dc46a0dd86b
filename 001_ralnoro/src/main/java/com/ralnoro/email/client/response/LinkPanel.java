/*
 * Shows click-event rows for one email broadcast, read from a response table picked in a combo and
 * narrowed by an optional tracked link and a user SQL condition. If the broadcast carries no
 * tracked links, InitThread first reads the distinct clicked links from the database into the link
 * combo and then calls populate; otherwise populate runs at once. populate runs populateImmediate,
 * under a progress dialog when the parent frame is visible, which builds a select, runs it on the
 * shared connection and hands the result set to the QueryTable. A ReadWaiter thread then closes
 * that result set, and the connection if no newer query has started, once the table model has
 * finished reading. m_connection and m_rs are shared with these threads, and closeConnection, the
 * waiter and populateImmediate's reset take the panel's monitor to touch them.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.history.ResponseCollector;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class LinkPanel extends JPanel implements ActionListener, PrintableQueryPanel {
	private static final long serialVersionUID = 1L;
	private JLabel respTableLabel = null;
	private JComboBox		respTableCombo = null;
	private JLabel			linkLabel = null;
	private JComboBox		linkCombo = null;
	private JLabel			filterLabel = null;
	private JTextField		filterField = null;
	private JScrollPane 	scrollPane = null; 
	private QueryTable		responseTable = null;
	private Connection m_connection = null;
	private ResultSet m_rs = null;
	private JDBCViewerTableModel model = null;
	
	/**
	 * Link combo index last acted on; actionPerformed requeries only when the selection differs
	 * from it, and InitThread sets it to the restored selection.
	 */
	int lastpos = 0;
	private Vector responseCollectors = null;
	/**
	 * Broadcast identifier, used in every query's broadcast condition and as the prefix of the
	 * ".link" and ".link.userwhere" preference keys.
	 */
	private String moniker = "";
	/**
	 * Localized label of the first link combo entry; when it is selected no link condition is
	 * added to the query.
	 */
	private String allLinks = "";
	/**
	 * Table of the last query, shown upper-cased in print titles.
	 */
	private String table = "";
	/**
	 * Null or empty means the link list is read from the database by InitThread instead.
	 */
	private Vector broadcast_links = null;
	/**
	 * True while InitThread rebuilds the link combo, so the action events that removeAllItems,
	 * addItem and setSelectedIndex fire do not start queries; the thread calls populate itself at
	 * the end.
	 */
	private boolean fromPopulateThread = false;

	private QueryWindow m_qparent = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	public LinkPanel(QueryWindow parent, Vector responseCollectors, BulkEmailBroadcast broadcast) {
		m_qparent = parent;
		this.responseCollectors = responseCollectors;
		moniker = broadcast.getMoniker();
		broadcast_links = broadcast.getTrackedLinks();
		initWindow();
		// Controls stay disabled while the background thread loads the links; InitThread enables
		// them again whether it succeeds, fails or finds nothing.
		if (broadcast_links == null || broadcast_links.size() == 0) {
			respTableCombo.setEnabled(false);
			linkCombo.setEnabled(false);
			responseTable.setEnabled(false);;
			InitThread it = new InitThread();
			it.start();
		} else {
			populate();
		}
	}

	private void initWindow() {
		respTableLabel = new JLabel(m_props.getProperty("QueryResponseTable.txt"));
		respTableCombo = new JComboBox<Object>(responseCollectors);
		linkLabel = new JLabel(m_props.getProperty("QueryTrackedLinks.txt"));
		Vector comboItems = new Vector<Object>();
		allLinks = m_props.getProperty("QueryAllLinks.txt");
		// allLinks is always index 0, so tracked links start at index 1.
		comboItems.add(allLinks);
		linkCombo = new JComboBox<Object>(comboItems);
		linkCombo.setSelectedIndex(0);
		if (broadcast_links != null) {
			for (int i = 0; i < broadcast_links.size(); i++) {
				linkCombo.addItem(broadcast_links.get(i));
			}
		}
		filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));
		filterField = new JTextField(100);
		filterField.addActionListener(this);
		// Restores the filter text saved for this broadcast by the last successful query.
		filterField.setText(m_qparent.getPreferences().get(moniker+".link.userwhere", ""));
		responseTable = new QueryTable(m_qparent, "links");
		responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane = new JScrollPane(responseTable);
		scrollPane.addMouseListener(responseTable.getMouseAdapter());
		// Listeners are registered only after the combos are filled, so filling them here starts
		// no query.
		linkCombo.addActionListener(this);
		respTableCombo.addActionListener(this);

		// Three label/field rows, where fields weigh 5 (heavy) against labels' 1, then the table
		// spanning both columns with weighty 10 so it takes most of the height.
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		int heavy = 5;
		setLayout(new GridBagLayout());
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(respTableLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(respTableCombo, c);
		row++;
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(linkLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(linkCombo, c);
		row++;
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(filterLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(filterField, c);
		row++;
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 10;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		add(scrollPane, c);
		
		addKeyListeners(this, new cKeyHandler());

		EmailServerClientUtils.setLookAndFeel(this);
	}
	
	private void populate() {
		// With the frame visible the progress dialog invokes populateImmediate by name with plist
		// as its arguments, after a delay of 1000 before offering cancel; otherwise the query runs
		// directly with a null dialog.
		if (m_qparent.getFrame().isVisible()) {
			String tit = m_props.getProperty("QueryProgressTitle.txt");
			String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			m_OpRequestUI.exec(this, "populateImmediate", plist);
		} else {
			populateImmediate(null);
		}
	}
	
	/**
	 * Runs the link query and loads the table. Invoked by name through
	 * the progress dialog, so it must stay public.
	 * 
	 * @param pdlg the progress dialog, or null
	 */
	public void populateImmediate(ProgressDialog pdlg) {
		setBusy(true);
		try {
			ResponseCollector dc = (ResponseCollector)respTableCombo.getSelectedItem();
			// With no table selected nothing is queried and only the busy state is reset.
			if (dc != null) {
				BulkEmailDataProvider dataProvider = dc.getDataProvider();
				String tableName = dc.getTable();
				table = tableName;
				// Under the lock a waiting ReadWaiter sees that its result set is no longer the
				// current one, so it leaves the connection that this query uses open.
				synchronized (this) {
					m_rs = null;
					if (m_connection == null) {
						m_connection = BulkEmailUtils.getDataConnection(dataProvider);
					}
				}
				String event = (String)linkCombo.getSelectedItem();
				String whereClause = formulateWhereClause(tableName, event, m_connection);
				// Null means the selected table has no link column; the table keeps its old
				// contents.
				if (whereClause == null) {
					setBusy(false);
					m_qparent.setMenuState();
					return;
				}
				
				if (!QueryUtils.validateSQLStatements(whereClause)) {
					if (m_qparent.getFrame().isVisible()) {
						// The progress dialog is closed before the error box is shown; the box
						// appears only when the frame is visible.
						pdlg.dispose();
						JOptionPane.showMessageDialog(m_qparent.getFrame(), 
								m_props.getProperty("QuerySQLError.txt"), 
								EmailServerClientUtils.errorString(),
								JOptionPane.ERROR_MESSAGE);
					}
					setBusy(false);
					m_qparent.setMenuState();
					return;
				}
				// the ReadWaiter closes the result set once the model has read it
				m_rs = getDataRS(m_connection, tableName, whereClause);
				if (m_rs != null) {
					// The model is kept so ReadWaiter can poll its JDBC model for the end of
					// reading.
					model = responseTable.setResultSet(m_rs);
					ReadWaiter r = new ReadWaiter();
					r.start();
				} else {
					responseTable.setModel(null);
				}
				// The filter is saved only after the query ran.
				m_qparent.getPreferences().put(moniker+".link.userwhere", filterField.getText());
			}
		} catch (Exception e) {
			// On failure the busy state is still reset below.
			if (pdlg != null)
				pdlg.dispose();
			if (m_qparent.getFrame().isVisible())
				EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
		}
		setBusy(false);
		m_qparent.setMenuState();
	}
	
	/**
	 * Runs query as given on a new statement and returns the open result set, which the caller
	 * must close; the table argument plays no part.
	 */
	public static ResultSet getDataRS(Connection c, String table, String query) throws Exception {
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery(query);
		return rs;
	}

	/**
	 * Example: columns broadcast, link, email, BessEvent with moniker B1 give "select
	 * link,email,BessEvent from T where (broadcast='B1') AND (BessEvent LIKE '%click%')". Returns
	 * null when no column matches "link" in any case.
	 */
	private String formulateWhereClause(String table,
			String linkLabel, Connection connection) throws Exception {
		Vector columns = JDBCUtils.getTableColumns(m_connection, table, true);
		boolean linkFound = false;
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).toString().equalsIgnoreCase("link")) {
				linkFound = true;
			}
		}
		if (!linkFound) {
			return null;
		}
		String vars = " link";
		for (int i = 0; i < columns.size(); i++) {
			if (!columns.get(i).toString().equalsIgnoreCase("link") && 
					!columns.get(i).toString().equalsIgnoreCase("broadcast")) {
				// Column names are quoted only when the connection's class name contains
				// "teradata" in lower case.
				if (connection.getClass().toString().indexOf("teradata") != -1) {
					vars += ",\""+columns.get(i).toString()+"\"";
				} else {
					vars += ","+ columns.get(i).toString();
				}
			}
	
		}
		
		String whereClause = "select"+vars + " from ";
		whereClause += table;
		whereClause += " where ";
		// Single quotes are doubled so a moniker like O'Neil becomes O''Neil inside the literal.
		whereClause += "(broadcast='"+ moniker.replace("'", "''") + "') AND (BessEvent LIKE '%click%')";

		// A specific link matches as a substring of the link column; the user filter is appended
		// unchanged in parentheses.
		if (!linkLabel.equals(allLinks.toString())) {
			whereClause += " AND (link LIKE '%"+linkLabel.replace("'", "''")+"%')";
		}

		String userWhereClause = filterField.getText();
		if (userWhereClause != null && userWhereClause.trim().length() > 0)
			whereClause += " AND (" + userWhereClause + ")";
		return whereClause;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == respTableCombo) {
			// A new table means rereading its links when the broadcast supplied none, otherwise
			// just requerying.
			if (broadcast_links == null || broadcast_links.size() == 0) {
				respTableCombo.setEnabled(false);
				linkCombo.setEnabled(false);
				responseTable.setEnabled(false);;
				InitThread it = new InitThread();
				it.start();
			} else {
				populate();
			}
		} else if (source == linkCombo) {
			if (fromPopulateThread) return;
			// Reselecting the same entry does nothing; the chosen link is saved so InitThread can
			// restore it next time.
			if (linkCombo.getSelectedIndex() != lastpos) {
				m_qparent.getPreferences().put(moniker+".link", linkCombo.getSelectedItem().toString());
				lastpos = linkCombo.getSelectedIndex();
				populate();
			}
		} else if (source == filterField) {
			populate();
		}
	}
	
	protected class cKeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			}
		}
	}
	
	/**
	 * Walks the component tree depth-first so every nested child receives the handler.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
	
	public void printDlg(QueryWindow parent) {
		// The title combines the selected link and the upper-cased table name.
		String tit = 
			EmailServerClientUtils.formatMessage("LinkQueryTitle.txt", 
					linkCombo.getSelectedItem().toString(), table.toUpperCase());		
		responseTable.printDlg(parent, tit);
	}
	
	public void pageSetupDlg(QueryWindow parent) {
		responseTable.pageSetupDlg(parent);
	}
	
	public void printPreviewDlg(QueryWindow parent) {
		String tit = 
			EmailServerClientUtils.formatMessage("LinkQueryTitle.txt", 
					linkCombo.getSelectedItem().toString(), 
					table.toUpperCase());		
		responseTable.printPreviewDlg(parent, tit);
	}	

	/**
	 * Renders no page itself; printing goes through the table's print dialogs.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		return Printable.NO_SUCH_PAGE;
	}
	
	/**
	 * Uses the panel's monitor, like ReadWaiter and populateImmediate, so the fields are not
	 * swapped mid-close; exceptions from closing are ignored.
	 */
	public synchronized void closeConnection() {
		try {
			if (m_rs!=null) {
				m_rs.close();
			}
			if (m_connection!=null) {
				m_connection.close();
			}
			m_connection = null;
			m_rs = null;
		} catch (Exception e) {}
	}
	
	public void refresh() {
		// Dropping the connection makes the next query open a fresh one.
		closeConnection();
		if (broadcast_links == null || broadcast_links.size() == 0) {
			respTableCombo.setEnabled(false);
			linkCombo.setEnabled(false);
			responseTable.setEnabled(false);;
			InitThread it = new InitThread();
			it.start();
		} else {
			populate();
		}
	}

	public void saveAs(QueryWindow parent, boolean all) {
		responseTable.saveAs(parent, all);
	}

	/**
	 * Get the model and wait for reading to complete before closing the resultset.
	 * 
	 */
	class ReadWaiter extends Thread {
		/**
		 * Captures the result set that populateImmediate set just before starting this thread.
		 */
		private final ResultSet rs = m_rs;
		 public void run() {
			 // wait needs this thread object's monitor.
			 synchronized(this) {
				 try {
					 JDBCTableModel jmodel = model.getJDBCTableModel();
					 // Polls every 1000 ms until the model reports the read done; if the model
					 // closes first the loop ends without closing anything.
					 while (!jmodel.isClosed()) {
						 if (!jmodel.getDoneWithRead())
							 this.wait(1000);
						 if (!jmodel.getDoneWithRead())
							 continue;
						synchronized (LinkPanel.this) {
							if (rs!=null) {
								rs.close();
							}
							// If populateImmediate has started a newer query, m_rs no longer
							// equals rs, so the connection that query uses is left open.
							if (m_rs == rs) {
								if (m_connection!=null) {
									m_connection.close();
								}
								m_connection = null;
								m_rs = null;
							}
						}
						break;
					}
				} catch (Exception e) {}
			}
		}
	}

	public void selectAll(QueryWindow parent) {
		responseTable.selectAll(parent);
	}
	
	public void copy(QueryWindow parent) {
		responseTable.copy(parent);
	}
	
	public void export(QueryWindow parent, boolean all) {
		responseTable.export(parent, all);
	}

	public JDBCViewerTableModel setResultSet(ResultSet rs) {
		return responseTable.setResultSet(rs);
	}

	public JTable getTable() {
		return responseTable;
	}

	private class InitThread extends Thread {
		public void run() {
			setBusy(true);
			try {
				// Set before any combo edits so the events they fire are ignored.
				fromPopulateThread = true;
				closeConnection();
				ResponseCollector dc = (ResponseCollector)respTableCombo.getSelectedItem();
				// With no table there is nothing to load, and populate is not called.
				if (dc == null) {
					setBusy(false);
					respTableCombo.setEnabled(true);
					linkCombo.setEnabled(true);
					responseTable.setEnabled(true);
					fromPopulateThread = false;
					return;
				}
				BulkEmailDataProvider dataProvider = dc.getDataProvider();
				String tableName = dc.getTable();
				// This connection stays in m_connection, and populateImmediate reuses it instead
				// of opening another.
				m_connection = BulkEmailUtils.getDataConnection(dataProvider);
				boolean linkFound = false;
				Vector columns = JDBCUtils.getTableColumns(m_connection, tableName, true);
				for (int i = 0; i < columns.size(); i++) {
					if (columns.get(i).toString().equalsIgnoreCase("link")) {
						linkFound = true;
					}
				}
				// Without a link column the connection is closed and no query follows; the combo
				// keeps its current items.
				if (!linkFound) {
					setBusy(false);
					respTableCombo.setEnabled(true);
					linkCombo.setEnabled(true);
					responseTable.setEnabled(true);;
					fromPopulateThread = false;
					closeConnection();
					return;
				}
				// Distinct non-empty links of click events for this broadcast.
				String stmt = "select distinct link from "+tableName + 
					" where  (broadcast='"+moniker.replace("'", "''")+"') AND (BessEvent LIKE '%click%') ";
				stmt += " AND (link <> '')";
				ResultSet rs = getDataRS(m_connection, tableName, stmt);
				// Properties serves as a set: trimmed links are stored once and blank ones
				// dropped; the combo then follows propertyNames order, which is not sorted.
				Properties lList = new Properties();
				
				String lastLink = m_qparent.getPreferences().get(moniker+".link", "");
				
				linkCombo.removeAllItems();
				linkCombo.addItem(allLinks);
				
                while (rs.next()) {
                	String v = rs.getObject(1).toString().trim();
                	if (v.length() != 0) {
                		lList.put(v, v);
                	}
                }
                rs.close();
                Enumeration e = lList.propertyNames();
                // Example: if the saved link matches the third name, case-insensitively, i is 3
                // there and selpos becomes 3, since allLinks holds index 0; with no match selpos
                // stays 0.
                int selpos = 0;
                int i = 1;
                while(e.hasMoreElements()) {
                	String name = (String)e.nextElement();
                    if (name.equalsIgnoreCase(lastLink)) {
                    	selpos = i;
                    }
                	linkCombo.addItem(name);
                	i++;
                }
                linkCombo.setSelectedIndex(selpos);
                lastpos = selpos;
			} catch (Exception e) {
				if (m_qparent.getFrame().isVisible())
					EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
			}
			// Reached after success and after a caught exception alike, so populate runs in both
			// cases.
			respTableCombo.setEnabled(true);
			linkCombo.setEnabled(true);
			responseTable.setEnabled(true);
			fromPopulateThread = false;
			populate();
		}
	}
	
	/**
	 * This should be for busy cursor only.
	 * 
	 * @param busy
	 */
	public void setBusy(boolean busy) {
		// A null cursor makes each component inherit its parent's cursor again.
		java.awt.Cursor c = null;
		if (busy)
			c = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
		this.setCursor(c);
		responseTable.setBusy(busy);
		linkCombo.setCursor(c);
		respTableCombo.setCursor(c);
		filterField.setCursor(c);
		linkLabel.setCursor(c);
		respTableLabel.setCursor(c);
		filterLabel.setCursor(c);
	}

}
