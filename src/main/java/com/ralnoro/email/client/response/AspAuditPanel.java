package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;

import java.awt.Component;
import java.awt.Container;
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
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Displays audit queries for ASP sends.
 */
public class AspAuditPanel extends JPanel implements ActionListener, PrintableQueryPanel
{
	private static final long serialVersionUID = 1;
	private JLabel auditTableLabel = null;
	private JComboBox auditTableCombo = null;
	private JLabel linkLabel = null;
	private JComboBox eventCombo = null;
	private JLabel filterLabel = null;
	private JTextField filterField = null;
	private JScrollPane scrollPane = null;
	private JDBCTable responseTable = null;
	private Connection m_connection = null;
	private ResultSet m_rs = null;
	private Vector historyRecords = null;
	private String moniker = "";
	private String allEvents = "";
	private String table = "";
	private QueryWindow m_qparent = null;
	private BulkEmailServer besIface = null;
	private Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * AspAuditPanel constructor.
	 *
	 * @param m_qparent = requesting QueryWindow.
	 * @param historyRecords = historical records vector.
	 * @param moniker = broadcast moniker.
	 */
	public AspAuditPanel(BulkEmailServer besIface, QueryWindow m_qparent, Vector historyRecords, String moniker)
	{
		super();
		this.m_qparent = m_qparent;
		this.historyRecords = historyRecords;
		this.moniker = moniker;
		this.besIface = besIface;
		initWindow();
		populate();
	}

	/**
	 * Simple class to store audit entry.
	 */
	private class AuditEntry
	{
		private HistoryRecord m_record;
		public AuditEntry(HistoryRecord r)
		{
			m_record = r;
		}

		public String toString()
		{
			return m_record.getAuditTable()+"@"+m_record.getAuditProvider().getURI();
		}

		public BulkEmailDataProvider getProvider()
		{
			return m_record.getAuditProvider();
		}

		public String getTable()
		{
			return m_record.getAuditTable();
		}
	}

	/**
	 * Initialize GUI components.
	 */
	private void initWindow()
	{
		auditTableLabel = new JLabel(m_props.getProperty("QueryAuditTable.txt"));
		Vector auditList = new Vector();
		for (int i = 0; i < historyRecords.size(); i++)
		{
			HistoryRecord r = (HistoryRecord)historyRecords.get(i);
			if (r.getAuditTable() == null || r.getAuditProvider() == null)
			{
				continue; //skip it
			}
			boolean addEntry = true;
			AuditEntry a = new AuditEntry(r);
			for (int z = 0; z < auditList.size(); z++)
			{
				if (a.toString().equalsIgnoreCase(auditList.get(z).toString()))
				{
					addEntry = false;
				}
			}
			if (addEntry)
				auditList.add(a);
		}
		auditTableCombo = new JComboBox(auditList);
		linkLabel = new JLabel(m_props.getProperty("QueryAuditEvent.txt"));
		Vector comboItems = new Vector();
		allEvents = m_props.getProperty("QueryAllAuditEvents.txt");
		comboItems.add(allEvents);
		comboItems.add(m_props.getProperty("QueryEventSent.txt"));
		comboItems.add(m_props.getProperty("QueryEventSendSimulated.txt"));
		comboItems.add(m_props.getProperty("QueryEventFailed.txt"));
		comboItems.add(m_props.getProperty("QueryEventAbort.txt"));
		comboItems.add(m_props.getProperty("QueryEventInvalid.txt"));
		eventCombo = new JComboBox(comboItems);
		eventCombo.setSelectedIndex(m_qparent.getPreferences().getInt(moniker + ".audit.event", 0));
		filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));
		filterField = new JTextField(100);
		filterField.addActionListener(this);
		filterField.setText(m_qparent.getPreferences().get(moniker + ".audit.userwhere", ""));
		responseTable = new QueryTable(m_qparent, m_props.getProperty("AuditTab.txt"));
		responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane = new JScrollPane(responseTable);
		eventCombo.addActionListener(this);
		auditTableCombo.addActionListener(this);
		GridBagConstraints c = new GridBagConstraints();
		int row=0;
		int heavy = 5;
		setLayout(new GridBagLayout());
		c.weightx = 1;
		c.gridx = 0;  c.gridy = row;  c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(auditTableLabel, c);
		c.weightx = heavy;
		c.gridx = 1; c.gridy = row;  c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(auditTableCombo, c);
		row +=1;
		c.weightx = 1;
		c.gridx = 0;  c.gridy = row;  c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(linkLabel, c);
		c.weightx = heavy;
		c.gridx = 1; c.gridy = row;  c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(eventCombo, c);
		row +=1;
		c.weightx = 1;
		c.gridx = 0;  c.gridy = row;  c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
		add(filterLabel, c);
		c.weightx = heavy;
		c.gridx = 1; c.gridy = row;  c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		add(filterField, c);
		row +=1;
		//weights and layout that make the responseTable fill the tab vertically and horizontally
		c.weightx = 1;
		c.gridx = 0;  c.gridy = row;  c.gridwidth = 2; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		row++;
		c.weightx = 1;
		c.gridx = 0;  c.gridy = row;  c.gridwidth = 2; c.gridheight = 1; c.anchor = GridBagConstraints.WEST; c.weighty = 10;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		add(scrollPane, c);
		addKeyListeners(this, new cKeyHandler());
		EmailServerClientUtils.setLookAndFeel(this);
	}

	/**
	 * Populate results window.
	 */
	private void populate()
	{
		if (m_qparent.getFrame().isVisible())
		{
			String tit = m_props.getProperty("QueryProgressTitle.txt");
			String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			m_OpRequestUI.exec(this, "populateImmediate", plist);
		}
		else
		{
			populateImmediate(null);
		}
	}

	/**
	 * Populate grid with latest info. (called by ProgressDialog.exec())
	 *
	 * @param pdlg = ProgressDialog
	 */
	public void populateImmediate(ProgressDialog pdlg)
	{
		setBusy(true);
		AuditEntry a = (AuditEntry)auditTableCombo.getSelectedItem();
		BulkEmailDataProvider dataProvider = a.getProvider();
		String tableName = a.getTable();
		table = tableName;
		try
		{
			if (m_connection == null)
			{
				m_connection = BulkEmailUtils.getDataConnection(dataProvider);
			}
			String selectedType = (String)eventCombo.getSelectedItem();
			String auditType = selectedType;
			if (selectedType.equals(m_props.getProperty("QueryEventSent.txt")))
			{
				auditType = "sent";
			}
			else if (selectedType.equals(m_props.getProperty("QueryEventSendSimulated.txt")))
			{
				auditType = "send simulated";
			}
			else if (selectedType.equals(m_props.getProperty("QueryEventFailed.txt")))
			{
				auditType = "failed";
			}
			else if (selectedType.equals(m_props.getProperty("QueryEventAbort.txt")))
			{
				auditType = "abort";
			}
			else if (selectedType.equals(m_props.getProperty("QueryEventInvalid.txt")))
			{
				auditType = "invalid";
			}
			String whereClause = formulateWhereClause(tableName, auditType);
			if (!QueryUtils.validateSQLStatements(whereClause))
			{
				if (m_qparent.getFrame().isVisible())
				{
					pdlg.dispose();
					JOptionPane.showMessageDialog(m_qparent.getFrame(), m_props.getProperty("QuerySQLError.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				}
				setBusy(false);
				m_qparent.setMenuState();
				return;
			}
			if (m_rs != null)
			{
				try
				{
					Statement prev = m_rs.getStatement();
					m_rs.close();
					if (prev != null)
						prev.close();
				}
				catch (Exception e)
				{
				}
			}
			m_rs = getDataRS(m_connection, tableName, whereClause);
			m_columns.clear();
			ResultSetMetaData rsmd = null;
			rsmd = m_rs.getMetaData();
			int Max = rsmd.getColumnCount();
			int statusIdx=0, btIdx=0, beIdx=0, addIdx=0, aspRespIdx=0, aspReqIdx=0, appIdIdx=0, auditIdIdx=0;
			for (int i=1; i<=Max; i++)
			{
				String columnName = rsmd.getColumnName(i).trim();
				if (columnName.equalsIgnoreCase("BessTime"))
					btIdx = i;
				else if (columnName.equalsIgnoreCase("BessEvent"))
					beIdx = i;
				else if (columnName.equalsIgnoreCase("status"))
					statusIdx = i;
				else if (columnName.equalsIgnoreCase("address"))
					addIdx = i;
				else if (columnName.equalsIgnoreCase("aspresp"))
					aspRespIdx = i;
				else if (columnName.equalsIgnoreCase("asprequest"))
					aspReqIdx = i;
				else if (columnName.equalsIgnoreCase("appid"))
					appIdIdx = i;
				else if (columnName.equalsIgnoreCase("auditid"))
					auditIdIdx = i;
			}
			if (m_rs != null)
			{
				while (m_rs.next())
				{
					ColumnObject co = new ColumnObject();
					co.setStatus(trimmed(m_rs.getString(statusIdx)));
					co.setBessTime(trimmed(m_rs.getString(btIdx)));
					co.setBessEvent(trimmed(m_rs.getString(beIdx)));
					co.setAddress(trimmed(m_rs.getString(addIdx)));
					if (besIface != null)
					{
						String result = besIface.decodeAspResponse(trimmed(m_rs.getString(aspRespIdx)), moniker);
						co.setAspResponse(result);
					}
					else
					{
						co.setAspResponse(trimmed(m_rs.getString(aspRespIdx)));
					}
					co.setAspRequest(trimmed(m_rs.getString(aspReqIdx)));
					co.setAppId(trimmed(m_rs.getString(appIdIdx)));
					co.setAuditId(trimmed(m_rs.getString(auditIdIdx)));
					m_columns.add(co);
				}
				RecordModel model = new RecordModel();
				responseTable.setModel(model);
				//set the columns reasonable widths
				responseTable.getColumnModel().getColumn(0).setPreferredWidth(150);
				responseTable.getColumnModel().getColumn(1).setPreferredWidth(150);
				responseTable.getColumnModel().getColumn(2).setPreferredWidth(200); //sms id
				responseTable.getColumnModel().getColumn(3).setPreferredWidth(200); //audit id
				responseTable.getColumnModel().getColumn(4).setPreferredWidth(200);
				responseTable.getColumnModel().getColumn(5).setPreferredWidth(200);
				responseTable.getColumnModel().getColumn(6).setPreferredWidth(200); //app id
				if (model.getColumnCount() == 8)
				{
					responseTable.getColumnModel().getColumn(7).setPreferredWidth(200);
				}
			}
			else
			{
				responseTable.setModel(null);
			}
			//save their user-entered where clause
			m_qparent.getPreferences().put(moniker + ".audit.userwhere", filterField.getText());
		}
		catch (Exception e)
		{
			if (pdlg != null)
				pdlg.dispose();
			if (m_qparent.getFrame().isVisible())
			{
				EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
			}
		}
		setBusy(false);
		m_qparent.setMenuState();
	}

	private static String trimmed(String v)
	{
		return (v == null) ? "" : v.trim();
	}

	/**
	 * This method queries the database and returns the ResultSet.
	 *
	 * @param table - database table name
	 * @return ResultSet - The opened ResultSet.
	 */
	public static ResultSet getDataRS(Connection c, String table, String query) throws Exception
	{
		Statement s = c.createStatement();
		return s.executeQuery(query);
	}

	/**
	 * Formulate where clause based on user selections.
	 *
	 * @param auditType = audit status to match, or the all-events entry for no status filter.
	 * @return String containing the whereClause.
	 */
	private String formulateWhereClause (String table, String auditType) throws Exception
	{
		Vector columns = JDBCUtils.getTableColumns(m_connection, table, true);
		String vars = " status";
		for (int i=0; i<columns.size(); i++)
		{
			if (! columns.get(i).toString().equalsIgnoreCase("status") && ! columns.get(i).toString().equalsIgnoreCase("broadcast"))
			{
				vars += ","+columns.get(i).toString();
			}
		}
		String whereClause = "select" + vars + " from ";
		whereClause +=  table;
		whereClause += " where ";
		//get where clause for the current broadcast selected
		whereClause += "(broadcast='" + String.valueOf(moniker).replace("'", "''") + "')";
		//get where clause for the event
		whereClause += " AND (BessEvent LIKE '%audit%')";
		if (auditType != allEvents)
		{
			whereClause += " AND (status='" + auditType + "')";
		}
		String userWhereClause = filterField.getText();
		if ((userWhereClause != null) && (userWhereClause.trim().length() > 0))
		{
			whereClause += " AND (" + userWhereClause + ")";
		}
		return whereClause;
	}

	/**
	 * Handles ActionEvent from the audit table, event and filter fields.
	 *
	 * @param e = ActionEvent
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		m_qparent.getPreferences().putInt(moniker + ".audit.event", eventCombo.getSelectedIndex());
		if (source == auditTableCombo)
		{
			closeConnection();
			populate();
		}
		else if (source == eventCombo)
			populate();
		else if (source == filterField)
			populate();
	}

	/**
	 * Inner class for keyboard short cuts.
	 */
	protected class cKeyHandler extends KeyAdapter
	{
		/**
		 * Invoked when a key has been pressed.
		 */
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch(eKeyCode)
			{
			default:
				return;
			}
		}
	}

	/**
	 * Recursive method to add key listeners.
	 *
	 * @param container the container to add the key listeners to.
	 * @param keyHandler the key handler to add to the container components.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();

		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);

			// Is this component itself a container?
			if (aComps[iComp] instanceof Container)
			{
				// If so add those components also
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * Print dialog; does nothing for this panel.
	 *
	 * @param parent - QueryWindow that owns this panel
	 */
	public void printDlg(QueryWindow parent)
	{
	}

	/**
	 * Spawn page setup dialog.
	 *
	 * @param parent - QueryWindow that owns this panel
	 */
	public void pageSetupDlg(QueryWindow parent)
	{
		responseTable.pageSetupDlg(parent.getFrame());
	}

	/**
	 * Spawn print preview dialog.
	 *
	 * @param parent - QueryWindow that owns this panel
	 */
	public void printPreviewDlg(QueryWindow parent)
	{
		String tit = EmailServerClientUtils.formatMessage("AuditQueryTitle.txt", eventCombo.getSelectedItem().toString(), table.toUpperCase());
		responseTable.printPreviewDlg(parent.getFrame(), tit);
	}

	/**
	 * Allow the containing panel to print itself.
	 *
	 * @param g - Graphics context.
	 * @param pageFormat - page format.
	 * @param pageIndex - page index.
	 * @return always NO_SUCH_PAGE
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		return Printable.NO_SUCH_PAGE;
	}

	/**
	 * Allow the containing panel to close it's data connection.
	 */
	public void closeConnection()
	{
		try
		{
			if (m_rs != null)
				m_rs.close();
			if (m_connection != null)
				m_connection.close();
			m_connection = null;
			m_rs = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Refresh the display
	 */
	public void refresh()
	{
		closeConnection();
		populate();
	}

	/**
	 * Allow the containing panel to save the contents.
	 *
	 * @param parent - QueryWindow that owns this panel
	 * @param all - save all (unfiltered) On or off check box
	 */
	public void saveAs(QueryWindow parent, boolean all)
	{
		responseTable.saveAs(parent.getFrame(), all);
	}

	/**
	 * Allow the panel to Select All.
	 *
	 * @param parent - QueryWindow that owns this panel
	 */
	public void selectAll(QueryWindow parent)
	{
		responseTable.selectAll();
	}

	/**
	 * Allow the containing panel to copy text
	 *
	 * @param parent - QueryWindow that owns this panel
	 */
	public void copy(QueryWindow parent)
	{
		responseTable.copy();
	}

	/**
	 * Allow the containing panel to export it's data to a file.
	 *
	 * @param parent - QueryWindow that owns this panel
	 * @param all - export all (unfiltered) On or off check box
	 */
	public void export(QueryWindow parent, boolean all)
	{
		responseTable.export(parent.getFrame(), all);
	}

	/**
	 * Allow the containing panel to set it's result set.
	 *
	 * @param rs - ResultSet
	 * @return JDBCViewerTableModel
	 */
	public JDBCViewerTableModel setResultSet(ResultSet rs)
	{
		return null;
	}

	/**
	 * Allow the containing panel to return it's JTable.
	 *
	 * @return JTable
	 */
	public JTable getTable()
	{
		return responseTable;
	}

	/**
	 * Convenience method to busy/free Main window.
	 *
	 * @param bBusy = true/false
	 */
	public void setBusy(boolean bBusy)
	{
		StaticUtils.setBusy((Component)this, bBusy);
	}

	/**
	 * Holder for vector of ColumnObject's to display in RecordModel.
	 */
	private Vector m_columns = new Vector();

	public class ColumnObject
	{
		private String status = "";
		public String getStatus() { return status; }
		public void setStatus(String v) { status = v; }

		private String aspResponse = "";
		public String getAspResponse() { return aspResponse; }
		public void setAspResponse(String v) { aspResponse = v; }

		private String aspRequest = "";
		public String getAspRequest() { return aspRequest; }
		public void setAspRequest(String v) { aspRequest = v; }

		private String bessTime = "";
		public String getBessTime() { return bessTime; }
		public void setBessTime(String v) { bessTime = v; }

		private String bessEvent = "";
		public String getBessEvent() { return bessEvent; }
		public void setBessEvent(String v) { bessEvent = v; }

		private String address = "";
		public String getAddress() { return address; }
		public void setAddress(String v) { address = v; }

		private String auditId = "";
		public String getAuditId() { return auditId; }
		public void setAuditId(String v) { auditId = v; }

		private String appId = "";
		public String getAppId() { return appId; }
		public void setAppId(String v) { appId = v; }
	}

	/**
	 * Specialized TableModel.
	 */
	public class RecordModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1;

		/**
		 * Return number of columns.
		 */
		public int getColumnCount()
		{
			if (ServerProperties.getBoolean(besIface, "AuditAspRequest"))
				return 8;
			else
				return 7;
		}

		/**
		 * Return number of rows.
		 */
		public int getRowCount()
		{
			return m_columns.size();
		}

		/**
		 * Get the value of the given cell.
		 */
		public Object getValueAt(int row, int col)
		{
			try
			{
				ColumnObject item = (ColumnObject)m_columns.get(row);
				switch (col)
				{
				case 0:
					return item.getAddress();
				case 1:
					return item.getBessTime().trim();
				case 2:
					return item.getAspResponse().trim();
				case 3:
					return item.getAuditId().trim();
				case 4:
					return item.getStatus().trim();
				case 5:
					return item.getBessEvent().trim();
				case 6:
					return item.getAppId().trim();
				case 7:
					return item.getAspRequest().trim();
				default:
					return "";
				}
			}
			catch (Exception e)
			{
				return "";
			}
		}

		/**
		 * Get column name.
		 */
		public String getColumnName(int col)
		{
			switch (col)
			{
			case 0:
				return m_props.getProperty("Address.txt");
			case 1:
				return m_props.getProperty("BessTime.txt");
			case 2:
				return m_props.getProperty("SMSid.txt");
			case 3:
				return m_props.getProperty("Audid.txt");
			case 4:
				return m_props.getProperty("Status.txt");
			case 5:
				return m_props.getProperty("BessEvent.txt");
			case 6:
				return m_props.getProperty("Appid.txt");
			case 7:
				return m_props.getProperty("AspRequest.txt");
			default:
				return "";
			}
		}
	}
}
