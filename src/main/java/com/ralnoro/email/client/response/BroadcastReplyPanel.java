/*
 * Shows, in a Swing panel, the replies and bounces recorded for one broadcast, filtered by reply
 * category, a lookback window in days and an optional user SQL condition. The constructor builds
 * the controls, then populate fills the table either under a progress dialog or on a background
 * thread, and both paths end in populateImmediate. That method first gathers every address the
 * broadcast was sent to from the history audit tables. It then scans the bounce table and keeps
 * rows whose Id matches the broadcast moniker, or whose sender or embedded address is in that sent
 * set. Changing a control saves its value in the parent's preferences and repopulates, and
 * double-clicking a row searches the matching category's bounced messages to open the stored
 * message.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.bouncemgr.MessageContent;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBounceMessageProxy;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalOptOutFilter;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.Color;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BroadcastReplyPanel extends JPanel implements ActionListener, PrintableQueryPanel, MouseListener
{
	private static final long serialVersionUID = 1L;
	private javax.swing.JLabel typeLabel = null;
	private javax.swing.JComboBox typeCombo = null;
	private javax.swing.JLabel filterLabel = null;
	private javax.swing.JTextField filterField = null;
	private javax.swing.JScrollPane scrollPane = null;
	private QueryTable responseTable = null;
	private javax.swing.JLabel lookbackLabel = null;
	private javax.swing.JTextField lookbackField = null;
	/**
	 * Closed by closeConnection and ReadWaiter together with m_rs and model.
	 */
	private Connection m_connection = null;
	private ResultSet m_rs = null;
	private JDBCViewerTableModel model = null;
	private String allTypes = "";
	private String table = "";

	private QueryWindow m_qparent = null;
	private BulkEmailBounceConfig m_config = null;
	private BulkEmailBroadcast m_broadcast = null;
	/**
	 * Source of every localized label, title and message key used in this panel.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * HistoryRecord entries; each one supplies an audit data provider and audit table that list
	 * the addresses this broadcast was sent to.
	 */
	private Vector m_history_list = null;
	/**
	 * Holds the rows shown now; populateImmediate replaces it on every refresh, so other code must
	 * read it through the table rather than keep a reference.
	 */
	private ReplyModel m_model = null;

	public BroadcastReplyPanel(QueryWindow parent, BulkEmailBroadcast b, BulkEmailServer s, Vector historyRecords) throws Exception
	{
		super();
		m_qparent = parent;
		m_config = s.getBounceConfigObject();
		m_broadcast = b;
		m_history_list = historyRecords;
		// initWindow must run first, because populate reads the combo, the text fields and the
		// table that it creates.
		initWindow();
		populate();
		responseTable.addMouseListener(this);
	}
	/**
	 * Wraps a BounceCategory so the combo box shows its label while still giving back the category
	 * object for the query.
	 */
	private class ReplyType
	{
		BounceCategory m_type;
		public ReplyType(BounceCategory type)
		{
			m_type = type;
		}
		public String toString()
		{
			try
			{
				// A label lookup that throws shows as an empty entry instead of breaking combo
				// rendering.
				return m_type.getLabel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
		public BounceCategory getCategoryObject()
		{
			return m_type;
		}
	}
	private void initWindow() throws Exception
	{
		typeLabel = new javax.swing.JLabel(m_props.getProperty("ReplyType.txt"));
		// Index 0 is the plain "all replies" string and the categories follow, so combo index i
		// maps to catList entry i-1.
		Vector comboItems = new Vector<BounceCategory>();
		allTypes = m_props.getProperty("AllReplies.txt");
		comboItems.add(allTypes);
		Vector catList = m_config.getCategoryList();
		for (int i = 0; i < catList.size(); i++)
		{
			BounceCategory c = (BounceCategory) catList.get(i);
			ReplyType t = new ReplyType(c);
			comboItems.add(t);
		}
		typeCombo = new javax.swing.JComboBox(comboItems);
		int defIdx = m_qparent.getPreferences().getInt("breply.event", 0);
		// A stored index from an older, longer category list falls back to "all"; with 3
		// categories the valid indexes are 0 to 3, so a stored 4 becomes 0.
		if (defIdx > catList.size())
			defIdx = 0;
		typeCombo.setSelectedIndex(defIdx);
		lookbackLabel = new javax.swing.JLabel(m_props.getProperty("LookbackDays.txt"));
		lookbackField = new javax.swing.JTextField(100);
		lookbackField.setText(m_qparent.getPreferences().get("breply.lookback", "30"));
		// Pressing Enter in the text fields fires actionPerformed, which saves the text and
		// repopulates.
		lookbackField.addActionListener(this);
		filterLabel = new javax.swing.JLabel(m_props.getProperty("QueryWhereClause.txt"));
		filterField = new javax.swing.JTextField(100);
		filterField.addActionListener(this);
		filterField.setText(m_qparent.getPreferences().get("breply.userwhere", ""));
		responseTable = new QueryTable(m_qparent,"breply");
		m_model = new ReplyModel(new Vector());
		responseTable.setModel(m_model);
		responseTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		scrollPane = new javax.swing.JScrollPane(responseTable);
		scrollPane.addMouseListener(responseTable.getMouseAdapter());
		// Added after setSelectedIndex, so setting the saved default does not trigger a repopulate
		// during construction.
		typeCombo.addActionListener(this);

		// Here we set up all of the GridBagContraints for arranging the components appropriately.
		// All of these global offsets etc are set and then tweaked as each component is added to
		// its container.
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		// Field columns get weight 5 against the labels' 1, so most of the extra width goes to the
		// input controls.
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
		c.insets = new java.awt.Insets(0, 10, 0, 0);
		add(typeLabel, c);
		// Combo box
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 5, 0, 10);
		add(typeCombo, c);
		row++;
		// Lookback text
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 10, 0, 0);
		add(lookbackLabel, c);
		// Textfield
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 5, 0, 10);
		add(lookbackField, c);
		row++;
		// Text
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 10, 0, 0);
		add(filterLabel, c);
		// Textfield
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new java.awt.Insets(0, 5, 0, 10);
		add(filterField, c);
		row++;
		// Table/scroller
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// Weight 10 against 1 for each control row gives the table most of the spare height.
		c.weighty = 10;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new java.awt.Insets(0, 0, 0, 0);
		add(scrollPane, c);
		// Runs after every component is added, because the handler is attached only to components
		// present at this point.
		addKeyListeners(this, new cKeyHandler());
		EmailServerClientUtils.setLookAndFeel(this);
		TableColumn column = null;
		// Gives every column a starting width of 200 pixels; auto-resize is off, so the scroll
		// pane scrolls horizontally instead.
		for (int i = 0; i < responseTable.getColumnModel().getColumnCount(); i++)
		{
			column = responseTable.getColumnModel().getColumn(i);
			column.setPreferredWidth(200);
		}
	}
	private void populate() throws Exception
	{
		// do an OK dialog to have the work done in there...
		if (m_qparent.getFrame().isVisible())
		{
			String tit = m_props.getProperty("QueryProgressTitle.txt");
			String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
            m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			// The method is named by string and receives plist, so populateImmediate must keep
			// this name and its single ProgressDialog parameter.
			m_OpRequestUI.exec(this, "populateImmediate", plist);
		}
		else
		{
			InitThread it = new InitThread();
			it.start();
		}
	}
	/**
	 * Runs populateImmediate with no dialog; since populateImmediate reports errors only when
	 * given a dialog, failures on this path show nothing.
	 */
	private class InitThread extends Thread
	{
		public void run()
		{
			try
			{
				populateImmediate(null);
				responseTable.invalidate();
			}
			catch (Exception e)
			{
			}
		}
	}
	/**
	 * Rebuilds the table from scratch: a fresh model, column widths and the flag renderer, then a
	 * sent-address set from history, then a filtered scan of the bounce table. Rows are added to
	 * the model one at a time as they match.
	 */
	public void populateImmediate(ProgressDialog pdlg) throws Exception
	{
		Connection conn = null;
		Connection conn2 = null;
		Vector v = new Vector<ReplyItem>();
		String sql = "";
		ResultSet rs = null;
		Statement stmt = null;
		BulkEmailDataProvider dp = null;
		String replyType = null;
		String userWhere = null;
		long lookbackDays = 30;

		typeCombo.setVisible(false);
		typeCombo.setVisible(true);
		m_model = null;
		m_model = new ReplyModel(v);
		responseTable.setModel(m_model);
		TableColumn column = null;
		for (int i = 0; i < responseTable.getColumnModel().getColumnCount(); i++)
		{
			column = responseTable.getColumnModel().getColumn(i);
			column.setPreferredWidth(200);
		}
		// Column 0 holds the ReplyItem itself, which this renderer shows as the sender with a flag
		// icon.
		responseTable.getColumnModel().getColumn(0).setCellRenderer(new ReplyItemRenderer(m_broadcast.getMoniker()));
		try
		{
			// Text that is not a whole number, including an empty field, falls back to 30 days.
			lookbackDays = Long.parseLong(lookbackField.getText());
		}
		catch (Exception e)
		{
			lookbackDays = 30;
		}
		Object o = typeCombo.getSelectedItem();
		userWhere = filterField.getText();
		// A blank condition is treated as no condition, so no empty "and ()" clause is built.
		if (userWhere != null && userWhere.trim().length() == 0)
			userWhere = null;
		// The "all replies" string is not a ReplyType, so replyType stays null and no Type
		// condition is added.
		if (o instanceof ReplyType)
		{
			ReplyType rt = (ReplyType) o;
			replyType = rt.getCategoryObject().getCategory();
		}
		try
		{
			BulkEmailBounceConfig c = m_config;
			Hashtable sendList = new Properties(); // Addresses we have sent.
			String moniker = m_broadcast.getMoniker();

			// Get a history list without duplicates...
			Hashtable hp = new Hashtable<String, HistoryRecord>();
			// Keys are provider URI plus "@" plus audit table, so several history records that
			// share one audit table cause only one query.
			for (int i = 0; i < m_history_list.size(); i++)
			{
				HistoryRecord hRecord = (HistoryRecord) m_history_list.get(i);
				dp = hRecord.getAuditProvider();
				String k = dp.getURI() + "@" + hRecord.getAuditTable();
				hp.put(k, hRecord);
			}
			// Now, get all of these addresses into "sent addresses" hash.
			Enumeration e = hp.keys();
			while (e.hasMoreElements())
			{
				HistoryRecord hRecord = (HistoryRecord) hp.get(e.nextElement());
				dp = hRecord.getAuditProvider();
				conn2 = BulkEmailUtils.getDataConnection(dp);
				sql = "select distinct Address from " + hRecord.getAuditTable() + " where (broadcast like '%" + moniker + "%')";
                stmt = conn2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // MySQL Connector/J streams rows one at a time when the fetch size is
                // Integer.MIN_VALUE on a forward-only, read-only statement, which keeps large
                // audit tables out of memory.
                if (conn2.getClass().getName().indexOf("mysql") != -1)
                    stmt.setFetchSize(Integer.MIN_VALUE);
				rs = stmt.executeQuery(sql);
				if (rs != null)
				{
					while (rs.next())
					{
						// Addresses are stored trimmed and upper-cased; the reply rows are
						// upper-cased before lookup so that case differences still match.
						sendList.put(rs.getString(1).trim().toUpperCase(), "");
						if (Boolean.getBoolean("reply.debug"))
							System.out.println("NOTE: Adding " + rs.getString(1).trim().toUpperCase() + " to sent hash table.");
					}
				}
				rs.close();
				stmt.close();
				// Each audit connection is closed before the next key is read, so only one history
				// connection is open at a time.
				conn2.close();
			}
			// The bounce table lives in the database named by the bounce configuration, not in the
			// history providers.
			dp = new BulkEmailDataProviderImpl(c.getJDBCDriver(), c.getJDBCUri(), c.getJDBCUser(), c.getJDBCPassword());
			conn = BulkEmailUtils.getDataConnection(dp);
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (conn.getClass().getName().indexOf("mysql") != -1)
                stmt.setFetchSize(Integer.MIN_VALUE);
			try
			{
				sql = "select BessTime,Type,From,Embedded,Id,Subject from " + c.getJDBCTable();
				if (replyType != null)
				{
					sql = sql + " where (Type='" + replyType + "')";
					if (userWhere != null)
						sql = sql + " and (" + userWhere + ")";
				}
				else
				{
					if (userWhere != null && userWhere != null)
						sql = sql + " where (" + userWhere + ")";
				}
				rs = stmt.executeQuery(sql);
			}
			catch (Exception oracleException)
			{
				String type = (conn.getClass().getName().indexOf("teradata") != -1) ? "Type_" : "Type";
				sql = "select BessTime," + type + ",From_,Embedded,Id,Subject from " + c.getJDBCTable();
				if (replyType != null)
				{
					sql = sql + " where (" + type + "='" + replyType + "')";
					if (userWhere != null)
						sql = sql + " and (" + userWhere + ")";
				}
				else
				{
					if (userWhere != null && userWhere != null)
						sql = sql + " where (" + userWhere + ")";
				}
				rs = stmt.executeQuery(sql);
			}
			// The arithmetic is done in long because lookbackDays is long; 30 days gives
			// 30*86,400,000 = 2,592,000,000 ms, which would overflow an int.
			Timestamp cutoff = new Timestamp(System.currentTimeMillis() - (lookbackDays * 60 * 60 * 24 * 1000));
			if (rs != null)
			{
				while (rs.next())
				{
                    try
                    {
                        // BessTime is read as text and must be in Timestamp.valueOf form
                        // (yyyy-mm-dd hh:mm:ss with optional fraction); any other form throws and
                        // the row is skipped by the per-row catch.
                        Timestamp t = Timestamp.valueOf(rs.getString(1).trim());
                        String id = rs.getString(5);
                        String embedded = rs.getString(4);
                        if (embedded != null)
                            embedded = embedded.toUpperCase();
                        String from = rs.getString(3);
                        if (from != null)
                            from = from.toUpperCase();
                        String type = rs.getString(2).trim();
                        String subject = rs.getString(6);
                        ReplyItem ritem = null;
                        // The debug trace prints only rows inside the lookback window.
                        if (t.after(cutoff) && Boolean.getBoolean("reply.debug"))
                        {
                            if (from != null)
                                System.out.println("NOTE: Checking " + from);
                            if (embedded != null)
                                System.out.println("NOTE: Checking " + embedded);
                        }
                        try
                        {
                            InternetAddress a = new InternetAddress(from.trim());
                            from = a.getAddress();
                        }
                        catch (Exception badaddr)
                        {
                        }
                        // The branches are tried in order: an Id equal to this moniker is always
                        // shown whatever its age; an Id for another broadcast is dropped;
                        // otherwise the sender, then the embedded address, must be in the sent set
                        // and newer than the cutoff.
                        if (id != null && id.trim().equalsIgnoreCase(moniker))
                        {
                            ritem = new ReplyItem(t, from, subject, embedded, type, id);
                            m_model.addItem(ritem);
                        }
                        else if (id != null && (id.startsWith("Broadcast_") || id.startsWith("broadcast_")))
                        {
                            ; // Is a message controlled by this community but not by us.
                        }
                        else if (from != null && sendList.containsKey(from))
                        {
                            if (t.after(cutoff))
                            {
                                // ReplyItem trims type and id, so a row with a null Id that
                                // reaches this point throws and is skipped by the per-row catch.
                                ritem = new ReplyItem(t, from, subject, embedded, type, id);
                                m_model.addItem(ritem);
                            }
                        }
                        else if (embedded != null && sendList.containsKey(embedded.trim()))
                        {
                            if (t.after(cutoff))
                            {
                                ritem = new ReplyItem(t, from, subject, embedded, type, id);
                                m_model.addItem(ritem);
                            }
                        }
                    }
                    catch (Exception badrow)
                    {
                        badrow.printStackTrace();
                    }
				}
			}
		}
		catch (Exception e)
		{
			// Only the dialog path reports the error; the background-thread path passes null and
			// the failure is dropped.
			if (pdlg != null)
			{
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(this, e);
			}
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
				if (conn2 != null)
					conn2.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	// =============================================================================================
	//
	// Handle GUI clicks.
	//
	// =========================================================================================
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			Object source = e.getSource();
			// The combo index is saved on every event, whichever control fired it.
			m_qparent.getPreferences().putInt("breply.event", typeCombo.getSelectedIndex());
			
			if (source == typeCombo)
			{
				populate();
			}
			else if (source == filterField)
			{
				// The raw filter text is saved as typed, so it comes back as the default the next
				// time the panel is built.
				m_qparent.getPreferences().put("breply.userwhere",filterField.getText());
				populate();
			}
			else if (source == lookbackField)
			{
				m_qparent.getPreferences().put("breply.lookback",lookbackField.getText());
				populate();
			}
		}
		catch (Exception ouch)
		{
			EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), ouch);
		}
	}
	// ========================================================================================================
	//
	// Printing support...
	//
	// =========================================================================================================
	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
				case KeyEvent.VK_PRINTSCREEN:
					break;
			}
		}
	}

	/**
	 * Walks the component tree depth first, so nested panels and their children get the same
	 * handler too.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		final Component[] aComps = container.getComponents();
		final int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
	public void printDlg(QueryWindow parent)
	{
		// The title comes from the ReplyQueryTitle.txt pattern, filled with the current combo
		// label and the upper-cased table string.
		String tit = EmailServerClientUtils.formatMessage("ReplyQueryTitle.txt", typeCombo.getSelectedItem().toString(), table.toUpperCase());
		responseTable.printDlg(parent, tit);
	}
	public void pageSetupDlg(QueryWindow parent)
	{
		responseTable.pageSetupDlg(parent);
	}
	public void printPreviewDlg(QueryWindow parent)
	{
		String tit = EmailServerClientUtils.formatMessage("ReplyQueryTitle.txt", typeCombo.getSelectedItem().toString(), table.toUpperCase());
		responseTable.printPreviewDlg(parent, tit);
	}
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		// Always reports no such page; actual printing goes through the responseTable dialogs
		// above.
		return Printable.NO_SUCH_PAGE;
	}
	public void closeConnection()
	{
		try
		{
			if (m_rs != null)
				m_rs.close();
			if (m_connection != null)
				m_connection.close();
			// The fields are cleared only after both closes succeed; if a close throws, they keep
			// their old values.
			m_connection = null;
			m_rs = null;
		}
		catch (Exception e)
		{
		}
	}
	public void refresh()
	{
		try
		{
			// Drops any held result set and connection before reloading, so the reload does not
			// run alongside an older read.
			closeConnection();
			populate();
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
		}
	}
	public void saveAs(QueryWindow parent, boolean all)
	{
		responseTable.saveAs(parent, all);
	}
	/**
	 * Polls the JDBC table model about once a second until its read is finished, then closes the
	 * held result set and connection. The loop also stops when the model reports it is closed.
	 */
	class ReadWaiter extends Thread
	{
		public void run()
		{
			synchronized (this)
			{
				try
				{
					// Needs model to be set before the thread starts, or the call throws and the
					// thread ends at once.
					JDBCTableModel jmodel = model.getJDBCTableModel();
					while (!jmodel.isClosed())
					{
						if (!jmodel.getDoneWithRead())
							wait(1000); // One second.
						if (jmodel.getDoneWithRead())
						{
							if (m_rs != null)
								m_rs.close();
							if (m_connection != null)
								m_connection.close();
							m_connection = null;
							m_rs = null;
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	public void selectAll(QueryWindow parent)
	{
		responseTable.selectAll(parent);
	}
	public void copy(QueryWindow parent)
	{
		responseTable.copy(parent);
	}
	public void export(QueryWindow parent, boolean all)
	{
		responseTable.export(parent, all);
	}
	public JDBCViewerTableModel setResultSet(ResultSet rs)
	{
		return responseTable.setResultSet(rs);
	}
	public JTable getTable()
	{
		return responseTable;
	}
	public void setBusy(boolean busy)
	{
		Cursor c = null;
		// A null cursor makes each component inherit its parent's cursor, which clears the wait
		// cursor.
		if (busy)
			c = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(c);
		responseTable.setBusy(busy);
		typeCombo.setCursor(c);
		typeLabel.setCursor(c);
		filterField.setCursor(c);
		filterLabel.setCursor(c);
	}
	@Override
	public void mouseClicked(MouseEvent e)
	{
		
	}
	@Override
	public void mouseEntered(MouseEvent e)
	{
		
	}
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Only a double click acts; the row is looked up in the model with the selected row index,
		// and column 0 holds the ReplyItem itself.
		if (e.getClickCount() == 2)
		{
			int row = responseTable.getSelectedRow();
			if (row != -1)
			{
				ReplyItem i = (ReplyItem)responseTable.getModel().getValueAt(row, 0);
				String tit = m_props.getProperty("QueryProgressTitle.txt");
				String msg = m_props.getProperty("SearchForReply.txt");
				ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
				m_OpRequestUI.setTitle(tit);
	            // Named by string with plist as arguments, so loadMessage must keep this name and
	            // its parameter order of dialog, then item.
	            m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
				Object[] plist = new Object[2];
				plist[0] = m_OpRequestUI;
				plist[1] = i;
				m_OpRequestUI.exec(this, "loadMessage", plist);
			}
		}
	}
	/**
	 * Finds the category matching the row's type, then walks its bounced-message proxies for the
	 * first proxy that matches the row. A match opens that message; otherwise an error box says it
	 * could not be found.
	 */
	public void loadMessage(ProgressDialog pdlg, ReplyItem item)
	{
		try
		{
			BounceCategory hit = null;
			Vector v = m_config.getCategoryList();
			for (int i=0; i<v.size(); i++)
			{
				BounceCategory c = (BounceCategory)v.get(i);
				// The loop does not stop at a hit, so if two categories match case-insensitively
				// the last one is used.
				if (c.getCategory().equalsIgnoreCase(item.getType()))
					hit = c;
			}
			if (hit != null)
			{
				Vector mlist = hit.getBouncedMessageProxies();
				for (int i=0; i<mlist.size(); i++)
				{
					BulkEmailBounceMessageProxy m = (BulkEmailBounceMessageProxy)mlist.get(i);
					long r1 = m.getReceivedDate().getTime();
					long r2 = item.getTimestamp().getTime();
					String embedded = InternalOptOutFilter.fixupAddress(m.getContent());
					// The embedded address only counts when the category scans content and the row
					// itself has one; otherwise both sides compare as empty.
					if (embedded == null || hit.getScan() == false)
						embedded = "";
					if (item.getEmbedded().trim().length() == 0)
						embedded = "";
					try
					{
						// A proxy matches on identical received time in milliseconds, or on equal
						// subject, Id and embedded address with the row's sender contained in the
						// proxy's From. Any null field throws and that proxy is skipped.
						if (
							(r1 == r2) ||
							(
								m.getSubject().equalsIgnoreCase(item.getSubject()) &&
								(m.getFrom().toUpperCase().indexOf(item.getFrom().toUpperCase()) != -1) &&
								m.getId().equalsIgnoreCase(item.getId()) &&
								embedded.equalsIgnoreCase(item.getEmbedded())
							)
						)
						{
							// The progress dialog is closed before the message window opens, so
							// the two are never shown together.
							pdlg.dispose();
							MessageContent mc = new MessageContent(m_qparent.getFrame(),m);
							mc.show();
							return;
						}
					}
					catch (Exception ignore)
					{
					}
				}
			}
			pdlg.dispose();
			String msg = m_props.getProperty("UnableToFind.txt");
			JOptionPane.showMessageDialog(m_qparent.getFrame(), msg, EmailServerClientUtils.errorString(), JOptionPane.OK_OPTION);
		}
		catch (Exception e)
		{
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	@Override
	public void mouseReleased(MouseEvent e)
	{
		
	}
	@Override
	public void mouseExited(MouseEvent e)
	{
		
	}
	/**
	 * Shows the sender text with a green flag when the row's Id equals this broadcast's moniker,
	 * and a yellow flag otherwise.
	 */
	public class ReplyItemRenderer extends DefaultTableCellRenderer implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		Color m_foreground = null;
		ImageIcon m_definitive = null;
		ImageIcon m_loose = null;
		String m_moniker = null;

		public ReplyItemRenderer(String moniker)
		{
			m_foreground = this.getForeground();
			m_moniker = moniker;
			try
			{
			    // Icons are loaded once per renderer; if loading fails the error is printed and
			    // the icon stays null, so cells show no flag.
			    m_definitive = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FlagsGreen.gif"));
			    m_loose = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FlagsYellow.gif"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			try
			{
				ReplyItem item = (ReplyItem) value;
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setText(item.toString());
				// This compares the same Id test that populateImmediate used to add the row
				// without an age check.
				if (item.getId().equalsIgnoreCase(m_moniker))
					setIcon(m_definitive);
				else
					setIcon(m_loose);
				return this;
			}
			catch (Exception e)
			{
				// A value that is not a ReplyItem returns the component as configured so far
				// instead of throwing.
				return this;
			}
		}
	}
	public class ReplyModel extends AbstractTableModel 
    {
        private static final long serialVersionUID = 1L;
        int pcount = 0;
		/**
		 * Appends the item and announces only that one new last row, so the table updates row by
		 * row while population runs.
		 */
		public void addItem(ReplyItem item)
		{
			m_items.add(item);
			fireTableRowsInserted(m_items.size() - 1, m_items.size() - 1);
		}
		private Vector m_items = null;
		public ReplyModel(Vector items)
		{
			// The vector is used as given, not copied, so the caller's vector and the model share
			// the same rows.
			m_items = items;
		}
		public int getColumnCount()
		{
			return 6;
		}
		public int getRowCount()
		{
			return m_items.size();
		}
		public Object getValueAt(int row, int col)
		{
			try
			{
				ReplyItem ri = (ReplyItem) m_items.get(row);
				switch (col)
				{
					case 0:
					{
						// The item itself is returned, not its sender string, so ReplyItemRenderer
						// and the double-click handler can read every field.
						return ri;
					}
					case 1:
					{
						return ri.getEmbedded();
					}
					case 2:
					{
						return ri.getType();
					}
					case 3:
					{
						return ri.getSubject();
					}
					case 4:
					{
						return ri.getId();
					}
					case 5:
					{
						return ri.getTimestamp();
					}
					default:
					{
						// Columns past 5 and failing lookups both show as empty text.
						return "";
					}
				}
			}
			catch (Exception e)
			{
				return "";
			}
		}
		/**
		 * Headings come from the localized properties, in the same order as the getValueAt cases.
		 */
		public String getColumnName(int col)
		{
			switch (col)
			{
				case 0:
				{
					return m_props.getProperty("ReplyTabFrom.txt");
				}
				case 1:
				{
					return m_props.getProperty("ReplyTabEmbedded.txt");
				}
				case 2:
				{
					return m_props.getProperty("ReplyTabType.txt");
				}
				case 3:
				{
					return m_props.getProperty("ReplyTabSubject.txt");
				}
				case 4:
				{
					return m_props.getProperty("ReplyTabId.txt");
				}
				case 5:
				{
					return m_props.getProperty("ReplyTabReceived.txt");
				}
				default:
				{
					return "";
				}
			}
		}
	}
	/**
	 * Immutable record of one matching reply row; from, subject and embedded become "" when null,
	 * but type and id must be non-null because they are trimmed directly.
	 */
	public static class ReplyItem implements Comparable
	{
		private Timestamp m_ts = null;
		private String m_from = null;
		private String m_subject = null;
		private String m_embedded = null;
		private String m_type = null;
		private String m_id = null;
		public ReplyItem(Timestamp ts, String from, String subject, String embedded, String type, String id)
		{
			m_ts = ts;
			m_from = (from == null) ? "" : from.trim();
			m_subject = (subject == null) ? "" : subject.trim();
			m_embedded = (embedded == null) ? "" : embedded.trim();
			m_embedded = m_embedded.replace('"',' '); // Strip quote characters.
			m_embedded = m_embedded.replace('\'',' ');
			m_type = type.trim();
			m_id = id.trim();
			if (m_embedded == null)
				m_embedded = "";
		}
		public Timestamp getTimestamp()
		{
			return m_ts;
		}
		public String getFrom()
		{
			return m_from;
		}
		public String getSubject()
		{
			return m_subject;
		}
		public String getEmbedded()
		{
			return m_embedded;
		}
		public String getType()
		{
			return m_type;
		}
		public String getId()
		{
			return m_id;
		}
		public String toString()
		{
			// The table shows the sender as the item's text in column 0.
			return m_from;
		}
		@Override
		public int compareTo(Object o)
		{
			if (o instanceof ReplyItem)
			{
				ReplyItem ri = (ReplyItem) o;
				// Orders by reply type only; comparing with anything that is not a ReplyItem
				// reports equality.
				return m_type.compareTo(ri.m_type);
			}
			return 0;
		}
	}
}
