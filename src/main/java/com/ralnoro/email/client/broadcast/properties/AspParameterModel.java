/*
 * Backs the parameter table with four parallel column vectors (label, value, parameter name,
 * required flag) built from a list of AspParameter objects. Each refresh clears the columns and
 * rebuilds them. The broadcast's stored text part is read from the server as UTF-8, and the first
 * colon on each line is turned into an equals sign so the text loads as Properties. Each
 * parameter's stored value is then looked up by name. The address-variable parameter may instead
 * take a fixed distribution-list variable or a name from the supplied variable list, and only the
 * value column is editable.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This AspParameterModel is used to provide the contents to the
 * AspParameterTablePanel JTable.
 */
public class AspParameterModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	/**
	 * The four column vectors stay parallel, with index i in each holding row i; num_rows counts
	 * the rows appended by populateTableModel.
	 */
	private Vector m_col0 = null;
	private Vector m_col1 = null;
	private Vector m_col2 = null;
	private Vector m_col3 = null;
	private int num_rows = 0;
	/**
	 * Kept alongside the columns so getObjectAt can return the AspParameter behind a row, in the
	 * same order as the rows.
	 */
	private Vector parameters = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Variable names offered for the address-variable parameter; when this is null,
	 * populateTableModel uses the simpler value rule.
	 */
	private Vector vars = null;
	/**
	 * An empty string means no fixed distribution-list variable; any other value replaces the
	 * address-variable parameter's value.
	 */
	private String emailAddressVarFromDistList = "";
	private AspBroadcast m_broadcast = null;
	BulkEmailServer m_server = null;

	public AspParameterModel(Vector parms, Vector vars,
			AspBroadcast broadcast, BulkEmailServer server) {
		this.m_server = server;
		this.parameters = parms;
		this.vars = vars;
		this.m_broadcast = broadcast;
		// Each constructor stores its inputs before refresh, because populateTableModel reads
		// m_server, m_broadcast, vars and emailAddressVarFromDistList.
		refresh(parms);
	}

	public AspParameterModel(Vector parms,
			String emailAddressVarFromDistList, AspBroadcast broadcast,
			BulkEmailServer server) {
		this.m_server = server;
		this.parameters = parms;
		this.emailAddressVarFromDistList = emailAddressVarFromDistList;
		this.m_broadcast = broadcast;
		refresh(parms);
	}

	public AspParameterModel(Vector parms, AspBroadcast broadcast,
			BulkEmailServer server) {
		this.m_server = server;
		this.parameters = parms;
		this.m_broadcast = broadcast;
		refresh(parms);
	}

	public void refresh(Vector parms) {
		this.parameters = parms;
		// The reset must come first because populate appends at num_rows; without it, rows from an
		// earlier list would remain.
		resetTableModel();
		populateTableModel(parms);
	}

	public void resetTableModel() {
		// Each column vector is created on the first reset and cleared on later ones, so the same
		// Vector objects are reused.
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
		Properties curparms = new Properties();
		boolean xlating = true;

		// Get the current stored text and xlate to properties
		try {
			// A failed server read is only printed, leaving oldtext empty so every value falls
			// back to an empty string.
			BulkEmailServerRemoteStream rstream = null;
			String oldtext = "";
			try {
				rstream = m_server.getServerStream(m_broadcast.getTextPart());
				oldtext = BulkEmailUtils
						.getStreamString(
								new BulkEmailServerStreamAdapter(
										rstream), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			String newtext = "";
			// Only the first colon of each line becomes '=', so 'host:mail:25' becomes
			// 'host=mail:25' and loads as key host with value mail:25; later colons are kept
			// because xlating stays off until the next newline.
			for (int i = 0; i < oldtext.length(); i++) {
				if (xlating && oldtext.charAt(i) == ':') {
					newtext = newtext + "=";
					xlating = false;
				} else {
					if (oldtext.charAt(i) == '\n')
						xlating = true;
					newtext = newtext + oldtext.charAt(i);
				}
			}

			StringReader in = new StringReader(newtext);
			curparms.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (parms != null) {
			String val = "";

			try {
				if (parms.size() > 0) {
					for (int j = 0; j < parms.size(); j++) {
						AspParameter p = (AspParameter) parms.get(j);

						if (curparms != null) {
							// A parameter with no stored entry gets an empty value.
							val = curparms.getProperty(p.getName(), "");
						}
						m_col0.add(num_rows, p.getLabel());
						// Without a variable list, the address-variable parameter takes the fixed
						// distribution-list variable when one is set, and otherwise takes its
						// stored value like any other parameter.
						if (vars == null) {
							if (p.isAddressVar()) {
								if (emailAddressVarFromDistList
										.equalsIgnoreCase(""))
									m_col1.add(num_rows, val);
								else
									m_col1.add(emailAddressVarFromDistList);
							} else
								m_col1.add(num_rows, val);
						} else {

							if (p.isAddressVar()) {
								if (emailAddressVarFromDistList
										.equalsIgnoreCase("")) {
									boolean valueInVarList = false;
									String varName = "";
									// A match is added trimmed and in the list's own case, so an
									// address variable 'EMAIL' matching the entry ' Email ' shows
									// as 'Email'.
									for (int i = 0; i < vars.size(); i++) {
										varName = ((String) vars.get(i)).trim();
										if (varName
												.equalsIgnoreCase(m_broadcast
														.getAddrVar())) {
											valueInVarList = true;
											m_col1.add(num_rows, varName);
										}
									}

									// With no match, the first variable is used. An empty list
									// keeps the stored value.
									if (!valueInVarList)
										m_col1.add(vars.isEmpty() ? val : (String) vars.get(0));

								} else
									m_col1.add(emailAddressVarFromDistList);
							} else
								m_col1.add(val);
						}

						m_col2.add(num_rows, p.getName());
						// The flag is stored as the text 'true' or 'false', not as a Boolean.
						m_col3.add(num_rows, Boolean.valueOf(p.isRequired())
						.toString());

						num_rows++;
					}
				}

			} catch (Exception e) {
				// A bad element, such as one that is not an AspParameter, stops population and
				// keeps the rows already appended.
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
			// Headers come from the client's localized properties; an unknown column gets an empty
			// header.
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
	 * Writes straight into the column vector; a column outside 0–3 changes nothing but still fires
	 * an update.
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
		fireTableCellUpdated(row, col);
	}

	public Object getValueAt(int row, int col) {
		if (m_col0 != null && m_col1 != null && m_col2 != null
				&& m_col3 != null) {
			// Rows at or past the column size, and columns outside 0–3, read as an empty string.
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

	/**
	 * Returns the row's AspParameter, which the editor, renderer and save code use; past the end
	 * of the list it returns null.
	 */
	public Object getObjectAt(int row) {
		if (row < parameters.size())
			return parameters.get(row);
		else
			return null;
	}

	public boolean isCellEditable(int row, int col) {
		if (col == 1)
			return true;
		else
			return false;
	}

	public void clear() {
		// Unlike refresh, this leaves the parameters list as it is.
		this.m_col0.clear();
		this.m_col1.clear();
		this.m_col2.clear();
		this.m_col3.clear();
		this.num_rows = 0;
	}
}
