/*
 * Shows the rows of the opt-out table, filtered by a where-clause typed into a text field, and
 * remembers that filter in the parent's preferences under "optout.userwhere". The constructor lays
 * out the panel and runs a first query. Pressing Enter in the field, or calling refresh, runs the
 * query again. A query goes through populate, which runs populateImmediate under a progress dialog
 * when the parent frame is visible and runs it directly otherwise. The result set and connection
 * are shared fields guarded by the panel's monitor; a ReadWaiter thread closes them once the table
 * model has finished reading, and closeConnection closes them on demand.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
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
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class OptOutPanel extends JPanel implements ActionListener,
		PrintableQueryPanel {
	private static final long serialVersionUID = 1L;
	private JLabel filterLabel = null;
	private JTextField filterField = null;
	private JScrollPane scrollPane = null;
	private QueryTable responseTable = null;
	/**
	 * Reused across queries while non-null; closeConnection clears it, and so does a ReadWaiter
	 * once the read it waited on has finished.
	 */
	private Connection m_connection = null;
	/**
	 * The result set most recently given to the table; a ReadWaiter compares its own copy against
	 * this to decide whether it may close the connection.
	 */
	private ResultSet m_rs = null;
	private JDBCViewerTableModel model = null;
	private QueryWindow m_qparent = null;
	private BulkEmailServerConfig m_config = null;
	private Properties m_props = EmailServerClientUtils.getProperties();

	public OptOutPanel(QueryWindow parent, BulkEmailServerConfig config)
			throws Exception {
		m_qparent = parent;
		m_config = config;
		// initWindow must run first, because populate reads filterField and responseTable.
		initWindow();
		populate();
	}

	private void initWindow() throws Exception {
		filterLabel = new JLabel((String) m_props
				.getProperty("QueryWhereClause.txt"));
		filterField = new JTextField(100);
		filterField.addActionListener(this);
		// Restores the last filter used; with none saved the field is empty and the query covers
		// the whole table.
		filterField.setText(m_qparent.getPreferences().get("optout.userwhere",
				""));
		responseTable = new QueryTable(m_qparent, "optout");
		responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane = new JScrollPane(responseTable);
		scrollPane.addMouseListener(responseTable.getMouseAdapter());
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		// The field gets weightx 5 against the label's 1, so most extra width goes to the field.
		int heavy = 5;
		setLayout(new GridBagLayout());
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(filterLabel, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(filterField, c);
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// The filter row has weighty 1 and this row has 10, so most extra height goes to the
		// table.
		c.weighty = 10.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		add(scrollPane, c);
		// This runs after every child is added, because addKeyListeners only reaches components
		// that already exist.
		addKeyListeners(this, new cKeyHandler());
		EmailServerClientUtils.setLookAndFeel(this);
	}

	private void populate() throws Exception {
		if (m_qparent.getFrame().isVisible()) {
			String tit = (String)m_props.getProperty("QueryProgressTitle.txt");
			String msg = (String)m_props.getProperty("QueryBroadcastProgress2.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(
					m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object plist[] = new Object[1];
			plist[0] = m_OpRequestUI;
			// populateImmediate is passed to exec by its name as a string, with the dialog as its
			// one argument, so renaming that method means changing this string too.
			m_OpRequestUI.exec(this, "populateImmediate", plist);
		} else
			populateImmediate(null);
	}

	/**
	 * Looks up the opt-out provider and table name from the config's opt-out servlet HREF, opens a
	 * connection if none is held, then builds and validates the SQL. It runs the query under the
	 * panel's lock and gives the result to the table. On success it starts a ReadWaiter and saves
	 * the filter text. Exceptions are shown in a dialog when the frame is visible, and every path
	 * shown here clears the busy cursor.
	 */
	public void populateImmediate(ProgressDialog pdlg) throws Exception {
		setBusy(true);
		BulkEmailDataProvider dataProvider = null;
		String tableName = null;

		try {
			dataProvider = BulkEmailUtils.getOptOutProvider(m_config
					.getOptOutServletHREF());
			tableName = BulkEmailUtils.getOptOutTable(m_config
					.getOptOutServletHREF());
			if (m_connection == null) {
				m_connection = BulkEmailUtils.getDataConnection(dataProvider);
			}
			String whereClause = formulateWhereClause(tableName);
			// A rejected statement leaves the table as it was and does not save the filter text.
			if (!QueryUtils.validateSQLStatements(whereClause)) {
				if (m_qparent.getFrame().isVisible()) {
					pdlg.dispose();
					JOptionPane.showMessageDialog(m_qparent.getFrame(),
							(String) m_props.getProperty("QuerySQLError.txt"),
							EmailServerClientUtils.errorString(),
							JOptionPane.ERROR_MESSAGE);
				}
				setBusy(false);
				m_qparent.setMenuState();
				return;
			}
			// The connection is checked again under the lock because a ReadWaiter may have closed
			// and nulled it since the first check.
			synchronized (this) {
				if (m_connection == null) {
					m_connection = BulkEmailUtils.getDataConnection(dataProvider);
				}
				m_rs = getDataRS(m_connection, tableName, whereClause);
			}
			if (m_rs != null) {
				model = responseTable.setResultSet(m_rs);
				// The waiter copies m_rs and model when it is built, so it stays tied to this
				// query even if a later query replaces both fields.
				ReadWaiter r = new ReadWaiter();
				r.start();
			} else
				responseTable.setModel(null);
			// Only a query that got this far is remembered as the filter.
			m_qparent.getPreferences().put("optout.userwhere",
					filterField.getText());
		} catch (Exception e) {
			if (pdlg != null) {
				pdlg.dispose();
			}
			if (m_qparent.getFrame().isVisible()) {
				EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(),
					e);
			}
		}
		setBusy(false);
	}

	/**
	 * If executeQuery throws, the statement is closed and the exception is rethrown. On success
	 * the statement stays open beside the returned result set.
	 */
	public static ResultSet getDataRS(Connection c, String table, String query)
			throws Exception {
		Statement s = c.createStatement();

		ResultSet rs;
		try {
			rs = s.executeQuery(query);
		} catch (Exception e) {
			s.close();
			throw e;
		}
		return rs;
	}

	/**
	 * Builds "select * from " plus the table, then adds " where " and the field text when that
	 * text holds non-whitespace. For example, table optout with text "email like '%x%'" gives
	 * "select * from optout where email like '%x%'". The text is added as typed, without trimming.
	 */
	private String formulateWhereClause(String table) throws Exception {
		String whereClause = "select * from ";
		whereClause = whereClause + table;
		String userWhereClause = filterField.getText();
		if (userWhereClause != null && userWhereClause.trim().length() > 0) {
			// add where clause
			whereClause = whereClause + " where ";
			whereClause = whereClause + userWhereClause;
		}
		return whereClause;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Object source = e.getSource();
			if (source == filterField)
				populate();
		} catch (Exception ouch) {
			EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(),
					ouch);
		}
	}

	/**
	 * No key has a case of its own, so every key press falls through to default and nothing
	 * happens.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
			default:
				break;
			}
			return;
		}

	}// cKeyHandler

	/**
	 * Registers the handler on each descendant component, depth first. Components added after the
	 * call are not covered.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		// Add listener to each component that composes this panel.

		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				// recursive call
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	public void printDlg(QueryWindow parent) {
		String tit = "";
		responseTable.printDlg(parent, tit);
	}

	public void pageSetupDlg(QueryWindow parent) {
		responseTable.pageSetupDlg(parent);
	}

	public void printPreviewDlg(QueryWindow parent) {
		String tit = "";
		responseTable.printPreviewDlg(parent, tit);
	}

	/**
	 * Every page index is reported as absent, so this renders nothing; the print dialog methods
	 * forward to responseTable.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		return Printable.NO_SUCH_PAGE;
	}

	/**
	 * Closes the result set first, then the connection. Exceptions are swallowed, and if a close
	 * throws, both fields keep their old values.
	 */
	public void closeConnection() {
		try {
			if (m_rs != null) {
				m_rs.close();
			}
			if (m_connection != null) {
				m_connection.close();
			}
			m_connection = null;
			m_rs = null;
		} catch (Exception e) {
		}
	}

	public void refresh() {
		try {
			// Closing first makes populateImmediate open a fresh connection.
			closeConnection();
			populate();
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
		}
	}

	public void saveAs(QueryWindow parent, boolean all) {
		responseTable.saveAs(parent, all);
	}

	/**
	 * Polls the table model about once a second until the model has finished reading or has been
	 * closed. When reading is done, it closes its own result set. It closes the connection only if
	 * that result set is still the panel's current one, so a newer query keeps its connection. The
	 * panel's monitor is held for this, as in populateImmediate. Any exception ends the thread
	 * quietly.
	 */
	class ReadWaiter extends Thread {
		private ResultSet rs = m_rs;
		private JDBCViewerTableModel mdl = model;

		public void run() {
			synchronized (this) {
				try {
					JDBCTableModel jmodel = mdl.getJDBCTableModel();
					while (true) {
						if (jmodel.isClosed())
							return;
						if (!jmodel.getDoneWithRead())
							wait(1000);
						if (jmodel.getDoneWithRead()) {
							synchronized (OptOutPanel.this) {
								rs.close();
								if (m_rs == rs) {
									if (m_connection != null)
										m_connection.close();
									m_connection = null;
									m_rs = null;
								}
							}
							return;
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

	public void export(QueryWindow parent, boolean all) {
		responseTable.export(parent, all);
	}
	
	public JDBCViewerTableModel setResultSet(ResultSet rs) {
		return responseTable.setResultSet(rs);
	}
	
	public JTable getTable() {
		return responseTable;
	}
	
	/**
	 * A null cursor makes each component take its parent's cursor, which restores the normal
	 * pointer when busy is false.
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;
		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		}
		setCursor(c);
		responseTable.setBusy(busy);
		filterField.setCursor(c);
		filterLabel.setCursor(c);
	}

}
