package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This class is a table model for viewing resources.
 */
public class GroupModel extends AbstractTableModel 
{

	/**
	 * Constructs new group model
	 * @param server <code>BulkEmailServer</code> object
	 * @param group Group to list; the root group when <code>null</code>
	 */

	public GroupModel(BulkEmailServer server, ResourceGroup group)
	{
		super();
		try {
			// A null group falls back to the root group; "\\" is the Java literal for a single
			// backslash.
			if (group == null)
				group = server.getResourceGroup("\\");
			m_group = group;
			m_server = server;
			Vector list = server.getResourceGroupMembers(group);
			// The constructor keeps every RemoteFile member. The MHTML and MIME filters take
			// effect only on the next refresh.
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				if (o instanceof RemoteFile) {
					m_files.add(o);
				}
			}
		}
		catch (Exception e) {
			// A failing server call leaves the model empty or partly filled, and the caller is not
			// told.
			e.printStackTrace();
		}
	}
	private boolean m_mobile_enabled = true;
	
	public void setMobileEnabled(boolean mobile) {
		// Takes effect on the next refresh only; nothing is reloaded here.
		m_mobile_enabled = mobile;
	}
	
	private Hashtable m_mime_types = null;

	/**
	 * Keys must be upper-case MIME types, because refresh upper-cases each file's MIME type before
	 * the lookup. A null table turns the filter off. The model reloads at once from the last
	 * server and group.
	 */
	public void setMimeTypeFilter(Hashtable filters) {
		m_mime_types = filters;
		refresh(m_server, m_group);
	}

	public void refresh(BulkEmailServer server, ResourceGroup group) {
		try {
			// The list is cleared before the server is asked, so a failure below leaves fewer rows;
			// the catch still fires a change event.
			m_files.clear();
			if (group == null)
				group = server.getResourceGroup("\\");
			m_group = group;
			m_server = server;
			Vector list = server.getResourceGroupMembers(group);
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				if (o instanceof RemoteFile) {
					RemoteFile rf = (RemoteFile) o;
					// MHTML files are dropped unless mobile content is enabled; the type check
					// ignores case.
					if (rf.getType().equalsIgnoreCase("MHTML") == false || m_mobile_enabled) {
						if (m_mime_types != null) {
							if (m_mime_types.containsKey(rf.getMimeType().toUpperCase())) {
								m_files.add(o);
							}
						}
						else
							m_files.add(o);
					}
				}
			}
			fireTableDataChanged();
		}
		catch (Exception e) {
			e.printStackTrace();
			fireTableDataChanged();
		}
	
	}
	
	public Class getColumnClass(int columnIndex) {
		if (columnIndex == 0)
			return RemoteFile.class;
		return String.class;
	}

	/**
	 * Column count
	 * @return Column count
	 */
	public int getColumnCount() {
		return 4;
	}
	
	/**
	 * Column names
	 * @param columnIndex
	 * @return Column name
	 */
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return m_props.getProperty("Name.txt");
		case 1:
			return m_props.getProperty("Type.txt");
		case 2:
			return m_props.getProperty("User.txt");
		default:
			return m_props.getProperty("Modified.txt");
		}
	}

	/**
	 * Row count
	 * @return Number of files in the model
	 */
	public int getRowCount() {
		return m_files.size();
	}

	/**
	 * Field value
	 * @param rowIndex
	 * @param columnIndex
	 * @return Value at the specified position
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Every cell is null while the model holds no files.
		if (m_files.size() > 0) {
			RemoteFile rf = (RemoteFile) m_files.get(rowIndex);
			String lockUser = rf.getProperties().getProperty("EditLockUser", null);
			switch (columnIndex) {
			case 0:
				return rf;
			case 1:
				return rf.getType() + " (" + rf.getMimeType() + ")";
			case 2:
				// Column 2 shows the edit-lock holder, or an empty string when the file has no
				// lock.
				if (lockUser == null)
					lockUser = "";
				return lockUser;
			case 3:
				// Short date with long time, in the default locale.
				return m_format.format(new Date(rf.lastModified()));
			}

		}
		return null;
	}

	
	/**
	 * Checks if cell is editable
	 * @param rowIndex
	 * @param columnIndex
	 * @return <code>false</code> always
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
	}
	/**
	 * Returns <code>ResourceGroup</code> bound to this model.
	 * @return <code>ResourceGroup</code>
	 */
	public ResourceGroup getGroup() {
		return m_group;
	}
	// Fields
	private static final long serialVersionUID = 1L;
	private Vector m_files = new Vector();
	private Properties m_props = EmailServerClientUtils.getProperties();
	private DateFormat m_format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	private ResourceGroup m_group = null;
	private BulkEmailServer m_server = null;
}
