/*
 * Supplies a four-column table of ASP parameters (label, current value, parameter name and whether
 * it is required) held in four parallel vectors indexed by row. Each refresh clears the columns
 * and rebuilds them. The broadcast's text part is read from the server as UTF-8 and parsed into
 * name-value pairs. Each parameter then becomes one row, whose value comes from that text or from
 * the broadcast's address variable.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class AspParameterModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private Vector m_col0 = null; // label
	private Vector m_col1 = null; // value
	private Vector m_col2 = null; // name
	private Vector m_col3 = null; // required
	private int num_rows = 0;
	private Vector parameters = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	private AspBroadcast m_broadcast = null;
	BulkEmailServer m_server = null;

	public AspParameterModel(Vector parms, Vector vars, AspBroadcast broadcast, BulkEmailServer server) {
		this.m_server = server;
		parameters = parms;
		m_broadcast = broadcast;
		refresh(parms);
	}

	public AspParameterModel(Vector parms, String emailAddressVarFromDistList, AspBroadcast broadcast, BulkEmailServer server) {
		this.m_server = server;
		parameters = parms;
		m_broadcast = broadcast;
		refresh(parms);
	}

	public AspParameterModel(Vector parms, AspBroadcast broadcast, BulkEmailServer server) {
		this.m_server = server;
		parameters = parms;
		m_broadcast = broadcast;
		refresh(parms);
	}

	public void refresh(Vector parms) {
		parameters = parms;
		resetTableModel();
		populateTableModel(parms);
	}

	/**
	 * Reuses existing column vectors by clearing them, and creates them only on first use.
	 */
	public void resetTableModel() {
		if (m_col0 == null)
			m_col0 = new Vector();
		else
			m_col0.clear();
		if (m_col1 == null)
			m_col1 = new Vector();
		else
			m_col1.clear();
		if (m_col2 == null)
			m_col2 = new Vector();
		else
			m_col2.clear();
		if (m_col3 == null)
			m_col3 = new Vector();
		else
			m_col3.clear();
		num_rows = 0;
	}

	public void populateTableModel(Vector parms) {

		// Holds parameter values read from the broadcast text; it stays empty if the read or parse
		// fails, which leaves those values null.
		Properties curparms = new Properties(); // stores current values
		String oldtext = "";
		// True until the first colon of the current line has been replaced, and set back to true
		// at each newline.
		boolean xlating = true;
		try {
			try {
				BulkEmailServerRemoteStream rstream = m_server.getServerStream(m_broadcast.getTextPart());
				oldtext = BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(rstream), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String newtext = ""; // the first ":" on each line becomes "=" so the text loads as properties

			// Example: the line city:Paris:FR becomes city=Paris:FR, which loads as key city with
			// value Paris:FR; a line with no colon is copied unchanged.
			for (int i = 0; i < oldtext.length(); i++) {
				if (xlating && oldtext.charAt(i) == ':') {
					newtext += "=";
					xlating = false;
				} else {
					if (oldtext.charAt(i) == '\n') {
						xlating = true;
					}
					newtext += oldtext.charAt(i);
				}
			}

			StringReader in = new StringReader(newtext);
			curparms.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

			
		// Builds one row per parameter in vector order, so row j matches parms.get(j) for
		// getObjectAt.
		if (parms != null) {
			String val = "";
			try {
				if (parms.size() > 0) {
					for (int j = 0; j < parms.size(); j++) {
						AspParameter p = (AspParameter) parms.get(j);
						if (curparms != null)
							val = curparms.getProperty(p.getName());
						m_col0.add(num_rows, p.getLabel());
						// Address-variable parameters take the broadcast's address variable
						// instead of a value from the text.
						if (p.isAddressVar())
							m_col1.add(m_broadcast.getAddrVar());
						else
							m_col1.add(val);
						m_col2.add(num_rows, p.getName());
						m_col3.add(num_rows, Boolean.valueOf(p.isRequired()).toString());
						num_rows++;
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}

	}

	public int getColumnCount() {
		return 4;
	}

	public int getRowCount() {
		return num_rows;
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return m_props.getProperty("Name.txt");

		case 1:
			return m_props.getProperty("Value.txt");

		case 2:
			return m_props.getProperty("HttpParm.txt");

		case 3:
			return m_props.getProperty("ParmRequired.txt");

		}
		return "";
	}

	/**
	 * A column outside 0 to 3 changes nothing, though the cell update event is still fired.
	 */
	public void setValueAt(Object value, int row, int col) {
		if (col == 0)
			m_col0.setElementAt(value, row);
		else if (col == 1)
			m_col1.setElementAt(value, row);
		else if (col == 2)
			m_col2.setElementAt(value, row);
		else if (col == 3)
			m_col3.setElementAt(value, row);
		this.fireTableCellUpdated(row, col);
	}

	/**
	 * Returns an empty string when the columns are not yet built, the row is past the end or the
	 * column is unknown.
	 */
	public Object getValueAt(int row, int col) {
		if ((m_col0 != null) && (m_col1 != null) && (m_col2 != null) && (m_col3 != null)) {
			if (row < m_col0.size()) {
				switch (col) {
				case 0:
					return m_col0.get(row);
				case 1:
					return m_col1.get(row);
				case 2:
					return m_col2.get(row);
				case 3:
					return m_col3.get(row);
				}
			}
		}
		return "";
	}

	public Object getObjectAt(int row) {
		if (row < parameters.size())
			return parameters.get(row);
		return null;
	}

	public boolean isCellEditable(int row, int col) {
		// only the value column is editable
		if (col == 1)
			return true;
		else
			return false;
	}

	/**
	 * Empties the rows but keeps the parameter vector, so getObjectAt still returns objects for
	 * former row indexes.
	 */
	public void clear() {
		m_col0.clear();
		m_col1.clear();
		m_col2.clear();
		m_col3.clear();
		num_rows = 0;
	}

}
