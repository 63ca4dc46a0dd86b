/*
 * Reuses the open-table dialog to ask for the name of a table to save into. It changes the title
 * and message and turns off verification, so a table that does not exist yet is accepted. Its
 * getter overrides switch the preference keys to save-specific names as a side effect. The
 * superclass constructors that read preferences call them, so post() then stores the choice apart
 * from the tables that were opened.
 */
package com.ralnoro.jdbc.util.selectors;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;

/**
	Gets New Table Name to Save from the configured JDBC Providers
*/

public class JDBCSaveTableDialog extends JDBCOpenTableDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

    /** Last Table saved */
	protected String getLastTable() {
		// Replaces the inherited key before reading, and the new key stays in use for post(). The
		// constructors that take a provider and table never call this getter, so they keep the
		// open dialog's keys.
		lastTableKey = "lastTableSaved";
		return m_prefs.get(lastTableKey, "");}

	/** Last Connection Selected*/
	protected String getLastConnection() {
		lastConnectionKey = "lastConnectionForSave";
	return m_prefs.get(lastConnectionKey, "Default Connection");}
	
	/** Name of last Manager selected */
	protected String getLastManager() {
		lastManagerKey = "lastManagerForSave";
		return m_prefs.get(lastManagerKey, "My Connections");}

	public JDBCSaveTableDialog() {
		super();

		setTitle(m_bundle.getString("SaveTable.txt"));
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		// Cleared after super() finishes, so the layout is unchanged and only doOK skips the
		// connection and table checks.
		verify = false;
	}

	public JDBCSaveTableDialog(Frame parent) {
		super(parent);
		setTitle(m_bundle.getString("SaveTable.txt"));
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

	public JDBCSaveTableDialog(Frame parent, String title) {
		super(parent);
		setTitle(title);
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

	public JDBCSaveTableDialog(Dialog parent) {
		super(parent);
		setTitle(m_bundle.getString("SaveTable.txt"));
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

	public JDBCSaveTableDialog(String provider, String table) {
		super(provider, table);

		setTitle(m_bundle.getString("SaveTable.txt"));
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

	public JDBCSaveTableDialog(Frame parent, String provider, String table) {
		super(parent, provider, table);

		setTitle(m_bundle.getString("SaveTable.txt"));
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

	public JDBCSaveTableDialog(Frame parent, String provider, String table, String title) {
		super(parent, provider, table);
		setTitle(title);
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

	public JDBCSaveTableDialog(Dialog parent, String provider, String table) {
		super(parent, provider, table);

		setTitle(m_bundle.getString("SaveTable.txt"));
		setWindowMessage(m_bundle.getString("SaveTableMessage.txt"));

		verify = false;
	}

}//class
