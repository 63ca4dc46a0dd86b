/*
 * Hosts the General, Features and Types tabs for one named connection and coordinates saving.
 * Construction snapshots the connection's name, driver, user, password and URI before building the
 * tabs, so doOK can restore them if a change is abandoned. doOK finds the connection in the
 * manager's list and lets the general tab write the edited values. It then tries to open a JDBC
 * connection with the new settings. On success, or when the user confirms, it puts the entry back
 * in the list, fires the manager-updated event and refreshes the manager.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class ConnectionTabber extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Read from ConnectionProperties at construction, so that bundle must already be loaded.
	 */
	private ResourceBundle m_props = ConnectionProperties.m_props;

	private JDBCNamedConnection m_connection = null;
	private JDBCNamedConnectionManager m_connection_mgr = null;

	private ConnectionGeneralTab generalTab = null;
	private ConnectionTypesTab typesTab = null;
	private ConnectionFeaturesTab featuresTab = null;

	private String originalName = null;
	private String originalDriver = null;
	private String originalUser = null;
	private String originalPassword = null;
	private String originalUri = null;

	protected Connection m_jdbc_connection = null;

	private ExplorerConsole m_console = null;

	public ConnectionTabber(Connection jdbc_connection, JDBCNamedConnection connection,
			JDBCNamedConnectionManager mgr, ExplorerConsole console) {
		try {

			m_connection = connection;
			m_console = console;
			m_connection_mgr = mgr;

			// Set the backups for later...
			originalName = m_connection.getName();
			originalDriver = m_connection.getDriver();
			originalUser = m_connection.getUserid();
			originalPassword = m_connection.getPassword();
			originalUri = m_connection.getURI();

			// Make sure jdbc_connection gets to the GeneralTab...
			m_jdbc_connection = jdbc_connection;

			generalTab = new ConnectionGeneralTab(m_connection, m_jdbc_connection, m_connection_mgr);
			typesTab = new ConnectionTypesTab(m_connection, m_jdbc_connection);
			featuresTab = new ConnectionFeaturesTab(m_connection, m_jdbc_connection);
			// Tabs appear in the order General, Features, Types, whatever order they were built
			// in.
			this.addTab(m_props.getString("General.txt"), generalTab);
			this.addTab(m_props.getString("Features.txt"), featuresTab);
			this.addTab(m_props.getString("Types.txt"), typesTab);
		} catch (Exception e) {
			// A failure here is only printed, and the tabs after the failing step are not added.
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean doOK() {
		boolean changed = false;

		// Index of this connection in the manager's list
		int remember = -1;

		// Get {@link JDBCNamedConnection} collection...
		Vector connections = null;
		try {
			connections = m_connection_mgr.getConnections();
		} catch (RemoteException e1) {
			JDBCUtils.postExceptionDialog(this, e1);
			// If the manager's list cannot be read, the error is shown and false keeps the dialog
			// open.
			return false;
		}

		// Find this connection in the list...
		for (int i = 0; i < connections.size(); i++) {
			// The match needs both an equal name and equals(). It runs before generalTab.doOK, so
			// it uses the name from before editing. The last match wins, and remember stays -1 if
			// nothing matches.
			if (m_connection.getName().equals(((JDBCNamedConnection) connections.get(i)).getName())
					&& m_connection.equals((JDBCNamedConnection) connections.get(i))) {
				remember = i;
			}
		}

		// doOK from general tab...
		changed = generalTab.doOK();

		// When the general tab reports no change, there is nothing to save, and true lets the
		// dialog close.
		if (changed) {

			// Just get a connection to test changes...
			try {

				try {
					// A connection is opened and closed at once, only to check that the new
					// settings work.
					m_jdbc_connection = JDBCUtils.getDataConnection(m_connection.getDriver(), m_connection.getURI(),
							m_connection.getUserid(), m_connection.getPassword(), null);
					m_jdbc_connection.close();

				} catch (Exception e) {
					Object[] options = new Object[2];
					options[0] = new String(m_props.getString("Yes.txt"));
					options[1] = new String(m_props.getString("No.txt"));
					String msg = m_console.formatMessage("WarningText.txt", e.getMessage());
					int n = JOptionPane.showOptionDialog(
							JDBCUtils.getParentFrame(m_console.getTree()),
							msg, m_props.getString("Warning.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
							null, options, options[0]);

					System.out.println("n=" +n);

					
					// Any answer other than Yes, including closing the prompt (CLOSED_OPTION, -1),
					// restores all five backups and returns false so the dialog stays open.
					if (n != JOptionPane.YES_OPTION) {
						// restore backups
						m_connection.setName(originalName);
						m_connection.setDriver(originalDriver);
						m_connection.setURI(originalUri);
						m_connection.setUserid(originalUser);
						m_connection.setPassword(originalPassword);
						return false;
					}
				}

				// Replace the stored entry with the updated connection...
				if (remember > -1) {
					// The entry is removed at its index and appended, so the updated connection
					// moves to the end of the list. If it was not found, the list is left as is,
					// but listeners are still notified and the manager is still refreshed.
					connections.remove(remember);
					connections.add(m_connection);
					m_connection_mgr.setConnections(connections);
				}

				// Notify listeners and refresh the manager...
				JDBCNamedConnectionFactory.fireManagerUpdated(m_connection_mgr);
				m_connection_mgr.refresh();
				
				return true;
				
			} catch (Exception e) {
				// A failure while saving shows the error and restores all five backups before
				// keeping the dialog open.
				JDBCUtils.postExceptionDialog(this, e);
				// restore backups
				m_connection.setName(originalName);
				m_connection.setDriver(originalDriver);
				m_connection.setURI(originalUri);
				m_connection.setUserid(originalUser);
				m_connection.setPassword(originalPassword);
				return false;
			}



		} else {
			// No changes...continue process...
			return true;
		}
	}

}
