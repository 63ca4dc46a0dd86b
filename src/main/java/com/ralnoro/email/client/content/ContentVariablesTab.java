/*
 * Shows a broadcast's merge variables as a two-column name/value table and can render the current
 * values as XML merge data. init takes the variable names from the broadcast and starts a
 * background VariableThread. That thread loads column names from the provider table when none are
 * known, fetches data row pos, and enables or disables the editor's prev/next items. nextRow and
 * previousRow move pos and wait for the thread to finish. Each thread run holds the tab's monitor,
 * so two row loads never run at once.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.webapps.BroadcastUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ContentVariablesTab extends JScrollPane
{
	private static final long serialVersionUID = 1L;

	private BulkEmailServer		m_server 		= null;
	private BulkEmailBroadcast	m_broadcast		= null;

	/**
	 * Column names in table order, shared by the thread and the model; null or empty makes the
	 * thread fetch them from the provider.
	 */
	private Vector				m_variables		= null;

	private JTable 				variableTable 	= null;

	/**
	 * Values of the current row keyed by column name; rebuilt on each successful thread run.
	 */
	private HashMap varMap 			= new HashMap();

	private VariableModel		model 			= null;

	private Properties 			m_props			= EmailServerClientUtils.getProperties();

	/**
	 * Table and provider URI of the last successful load; init compares them case-insensitively to
	 * skip reloading the same source.
	 */
	private String				m_last_provider_uri		= "";
	private String				m_last_provider_table	= "";

	private ContentEditor m_ce = null;

	/**
	 * Index of the row shown; -1 when there is no row source or a load failed, reset to 0 by init.
	 */
	private int pos = -1;

	public ContentVariablesTab(BulkEmailServer	emailServer,
							   BulkEmailBroadcast broadcast,
							   ContentEditor ce)
	{
		this.m_broadcast		= broadcast;

		this.m_server		= emailServer;
		this.m_ce = ce;

		variableTable = new JTable();

		this.getViewport().add(variableTable, null);

		init(broadcast);
	}

	/**
	 * One load of row pos; a new thread is started by each call to init, nextRow or previousRow.
	 */
	private class VariableThread extends Thread
	{
		public void run()
		{
			synchronized (ContentVariablesTab.this)
			{
			// A broadcast with neither a provider driver nor a URI has no rows to fetch, so
			// navigation is switched off and the table keeps its current model.
			if (m_broadcast.getProviderDriver().equalsIgnoreCase("") && m_broadcast.getProviderURI().equalsIgnoreCase(""))
			{
				pos = -1;
				m_ce.getXMLToolBar().setItemsState("prev", false);
				m_ce.getXMLToolBar().setItemsState("next", false);

				return;
			}

			try
			{
				// check to see if we have any variables yet
				if (m_variables == null || m_variables.size() == 0)
				{
					// The fetched column list is stored on the broadcast and saved through the
					// server, so later loads start from it instead of querying again.
					m_variables = BulkEmailUtils.getTableColumns(m_broadcast.getProvider(), m_broadcast.getTable());

					m_broadcast.setBroadcastVariables(m_variables);
					m_server.updateBroadcast(m_broadcast);
				}

				if (pos == -1) pos = 0;

				Properties vProps = new Properties();
				varMap = new HashMap();

				try
				{
					if (pos == -1) pos=0;
					// If getRow throws, vProps stays empty, so the _has_next_ check below disables
					// next and every value shows blank.
					vProps = BroadcastUtil.getRow(m_broadcast, pos);

					Enumeration e = vProps.keys();
			        while (e.hasMoreElements())
			        {
				        String key = e.nextElement().toString();
				        varMap.put(key, vProps.getProperty(key, null));
			        }
				} catch (Exception ex)
				{
					m_ce.getXMLToolBar().setItemsState("next", false);
					m_ce.getXMLMenuBar().setItemsState("next", false);
				}

				// A missing _has_next_ property counts as false, so next is enabled only when the
				// row explicitly reports one.
				if (vProps.getProperty("_has_next_", "false").equalsIgnoreCase("false"))
				{
					m_ce.getXMLToolBar().setItemsState("next", false);
					m_ce.getXMLMenuBar().setItemsState("next", false);
				} else {
					m_ce.getXMLToolBar().setItemsState("next", true);
					m_ce.getXMLMenuBar().setItemsState("next", true);
				}

				// prev is enabled for any row but the first, e.g. pos 3 enables it and pos 0
				// disables it.
				if (pos == 0)
				{
					m_ce.getXMLToolBar().setItemsState("prev", false);
					m_ce.getXMLMenuBar().setItemsState("prev", false);
				} else {
					m_ce.getXMLToolBar().setItemsState("prev", true);
					m_ce.getXMLMenuBar().setItemsState("prev", true);
				}

				m_last_provider_table	= m_broadcast.getTable();
				m_last_provider_uri	= m_broadcast.getProviderURI();
			} catch (Exception e)
			{
				pos = -1;
				m_ce.getXMLToolBar().setItemsState("prev", false);
				m_ce.getXMLToolBar().setItemsState("next", false);
				e.printStackTrace();
			}

			// The table is refreshed even after a failed load, so the variable names stay visible.
			if (model == null)
			{
				model = new VariableModel(m_variables, varMap);
				variableTable.setModel(model);
			} else {
				model.refresh(m_variables, varMap);
			}
			}
		}
	}

	/**
	 * Static broadcasts are stored but never loaded. A broadcast with the same table and provider
	 * URI as the last load keeps the current rows and position.
	 */
	public void init(BulkEmailBroadcast broadcast)
	{
		m_broadcast = broadcast;

		if (broadcast instanceof BulkEmailStaticBroadcast) return;

		// nothing to load without a broadcast
		if (m_broadcast == null)
		{
			return;
		}

		// check to see if the last thing we've loaded is the same as this one
		// if it is, then don't bother reloading the whole thing again
		if (m_variables != null &&
			m_last_provider_table.equalsIgnoreCase(m_broadcast.getTable()) &&
			m_last_provider_uri.equalsIgnoreCase(m_broadcast.getProviderURI()))
		{
			return;
		}

		// start with the variables defined in the broadcast object itself
		m_variables = m_broadcast.getBroadcastVariables();

		// A fresh model with empty values shows the names at once while the thread fetches row 0
		// in the background; prev/next stay disabled until the thread sets them.
		model = new VariableModel(m_variables, new HashMap());

		variableTable.setModel(model);

		m_ce.getXMLToolBar().setItemsState("prev", false);
		m_ce.getXMLToolBar().setItemsState("next", false);
		m_ce.getXMLMenuBar().setItemsState("prev", false);
		m_ce.getXMLMenuBar().setItemsState("next", false);

		pos = 0;

		VariableThread t = new VariableThread();
		t.start();
	}

	public Vector getVariables()
	{
		return m_variables;
	}

	/**
	 * For each row, emits an element named after the variable holding the escaped value, plus a
	 * NAME_URL element with the value URL-encoded twice. An empty model yields an empty MERGEDATA.
	 * Example: CITY = "a<b" gives <CITY>a&lt;b</CITY> and <CITY_URL>a%253Cb</CITY_URL>.
	 */
	public StringBuffer getXMLvariableStringBuffer()
	{
		StringBuffer buffer = new StringBuffer();

		if (model == null || model.getRowCount() == 0)
		{
			buffer.append("<?xml version=\"1.0\"?>\n");
			buffer.append("<TABLE><MERGEDATA></MERGEDATA>\n");
			buffer.append("</TABLE>");

			return buffer;
		}

		buffer.append("<?xml version=\"1.0\"?>\n");
		buffer.append("<TABLE>\n");
		buffer.append("	<MERGEDATA>\n");

		for (int row=0; row<model.getRowCount(); row++)
		{
			// The trimmed name is used only for the RTC and SUBJECT_ID checks; the tags themselves
			// use the name as stored.
			String t = model.getValueAt(row,0).toString().trim();

			buffer.append("		<" + model.getValueAt(row,0) + ">");

			if (model.getValueAt(row,1) != null)
			{
				String value = model.getValueAt(row,1).toString().trim();
				// & is replaced first so the ampersands added by &lt; and &gt; are not escaped a
				// second time.
				value = value.replaceAll("&", "&amp;");
				value = value.replaceAll("<", "&lt;");
				value = value.replaceAll(">", "&gt;");

				buffer.append(value);
			}

			buffer.append("</" + model.getValueAt(row,0) + "> \n");

			buffer.append("		<" + model.getValueAt(row,0) + "_URL>");

			if (model.getValueAt(row,1) != null)
			{
				String value = model.getValueAt(row,1).toString().trim();

				try
				{
					// The raw value is URL-encoded twice. For example, "a b&c" becomes
					// "a+b%26c", then "a%2Bb%2526c".
					buffer.append(URLEncoder.encode(URLEncoder.encode(value,"UTF-8"),"UTF-8"));
				} catch (Exception e)
				{ e.printStackTrace(); }
			}

			buffer.append("</" + model.getValueAt(row, 0) + "_URL> \n");

			// response tracking code is also emitted as RTC / RTC_URL
			if (t.equalsIgnoreCase("RESPTRACKING_CD"))
			{
				String v = "";
				if (model.getValueAt(row,1) != null) v = model.getValueAt(row,1).toString().trim();

				// The RTC copy goes through BulkEmailUtils.escape and is URL-encoded only once,
				// unlike the double encoding above.
				buffer.append("<RTC>");		buffer.append(BulkEmailUtils.escape(v));							buffer.append("</RTC>\n");
				buffer.append("<RTC_URL>"); try { buffer.append(BulkEmailUtils.escape(URLEncoder.encode(v, "UTF-8"))); } catch (Exception ignore) { }	buffer.append("</RTC_URL>\n");
			}

			// subject id columns are also emitted with SUBJECT_ID shortened to S
			if (t.toUpperCase().indexOf("SUBJECT_ID") != -1)
			{
				String v = "";
				if (model.getValueAt(row,1) != null) v = model.getValueAt(row,1).toString().trim();
				// Matching is case-insensitive and the new tag is upper case, e.g.
				// "order_subject_id" yields <ORDER_S> and <ORDER_S_URL>.
				String kprime = t.toUpperCase().replaceAll("SUBJECT_ID", "S");

				buffer.append("<" + kprime + ">");		buffer.append(BulkEmailUtils.escape(v));							buffer.append("</" + kprime + ">\n");
				buffer.append("<" + kprime + "_URL>"); try { buffer.append(BulkEmailUtils.escape(URLEncoder.encode(v, "UTF-8"))); } catch (Exception ignore) { }	buffer.append("</" + kprime + "_URL>\n");
			}
		}

		buffer.append("	</MERGEDATA>\n");
		buffer.append("</TABLE>");

		return buffer;
	}

	public void clear()
	{
	}

	/**
	 * Commits an edit in progress so a typed value reaches the model before it is read. The
	 * exception thrown when no cell is being edited (getCellEditor returns null) is swallowed.
	 */
	public void stopCellEditing()
	{
		try
		{
			variableTable.getCellEditor().stopCellEditing();
		} catch (Exception e) { }
	}

	/**
	 * Blocks the caller until the row is loaded, so the prev/next states are settled when this
	 * returns. pos changes before the thread starts, outside the lock.
	 */
	protected void nextRow()
	{
		pos++;
		VariableThread t = new VariableThread();
		t.start();

		try
		{
			t.join();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as nextRow, one row back.
	 */
	protected void previousRow()
	{
		pos--;
		VariableThread t = new VariableThread();
		t.start();

		try
		{
			t.join();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Names and values are kept in two index-aligned vectors, with num_rows equal to their size.
	 */
	public class VariableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		private Vector		m_col0    			= null;
		private Vector		m_col1  			= null;
		private int			num_rows 			= 0;
		private HashMap		varMap				= null;

		public VariableModel(Vector vars, HashMap variableMap)
		{
			this.varMap = variableMap;
			refresh(vars, varMap);
		}

		/**
		 * Synchronized with getValueAt and setValueAt, so the table never reads the vectors while
		 * they are half rebuilt; the data-changed event makes the JTable repaint.
		 */
		public synchronized void refresh(Vector vars, HashMap variableMap)
		{
			this.varMap = variableMap;

			resetTableModel();
			populateTableModel(vars, varMap);
			this.fireTableDataChanged();
		}

		public void resetTableModel()
		{
			if (m_col0 == null)
			{
				m_col0 = new Vector();
			} else {
				m_col0.clear();
			}

			if (m_col1 == null)
			{
				m_col1 = new Vector();
			} else {
				m_col1.clear();
			}

			num_rows = 0;
		}

		/**
		 * Names missing from the map, or mapped to null, get "" as their value. A non-String
		 * element stops the loop with a printed ClassCastException, leaving the rows added so far.
		 */
		public void populateTableModel(Vector vars, HashMap varMap)
		{
			try
			{
				if (vars != null && vars.size() > 0)
				{
					for (int j = 0; j < vars.size(); j++)
			        {
						String p = (String)vars.get(j);

						m_col0.add(num_rows, p);

						if (varMap != null && varMap.get(p) != null)
						{
							m_col1.add(num_rows, varMap.get(p));
						} else {
							m_col1.add(num_rows, "");
						}

						num_rows++;
			        }
				}
			} catch (Exception e)
			{
				System.out.println(e);
			}
		}

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return num_rows;
		}

		/**
		 * Headers come from the client properties loaded by EmailServerClientUtils.
		 */
		public String getColumnName(int col)
		{
			switch (col)
			{
				case 0 : return m_props.getProperty("Name.txt");
				case 1 : return m_props.getProperty("Value.txt");
				default : return "";
			}
		}

		public synchronized void setValueAt(Object value, int row, int col)
		{
			if (col == 0) { m_col0.setElementAt(value, row); }
			else if (col == 1) { m_col1.setElementAt(value, row); }

			fireTableCellUpdated(row, col);
		}

		/**
		 * Rows past the end, and columns other than 0 and 1, return "" rather than throwing.
		 */
		public synchronized Object getValueAt(int row, int col)
		{
			if (m_col0 != null && m_col1 != null && row < m_col0.size())
			{
				switch (col)
				{
					case 0 : return m_col0.get(row);
		  			case 1 : return m_col1.get(row);
				}
			}

			return "";
		}

		public boolean isCellEditable(int row, int col)
		{
			if (col == 1) return true; // only the value is editable
			return false;
		}

		public void clear()
		{
			m_col0.clear();
			m_col1.clear();
			num_rows = 0;
		}
	}
}
