/*
 * Wizard step that lets the user set up JDBC named connections and checks that at least one of
 * them can be opened. Construction first registers a ConnectionManagerImpl with the shared
 * JDBCNamedConnectionFactory, then builds a header, a separator and a JDBCConnectionPanel in a
 * three-row grid. validateData commits the connection panel, then walks every connection of every
 * installed manager and accepts the step at the first one that opens. If none opens, the user
 * decides whether to go on anyway.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.ConnectionManagerImpl;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionPanel;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

public class JDBCPanel extends WAPropertyTab {

	private static final long serialVersionUID = 1L;
	private WAPanel                 m_panel;
	private JDBCConnectionPanel     m_connection_panel;
	private JLabel                  m_header;
	private JSeparator              m_separator;
	private Properties				m_props;
	private BulkEmailConfigWizard	m_wizard=null;

	public JDBCPanel(BulkEmailConfigWizard wizard) {
		// A failure to create or register the manager is only printed, and the panel is still
		// built.
		try {
			ConnectionManagerImpl mgr=
				new ConnectionManagerImpl(true);
			JDBCNamedConnectionFactory.addConnectionManager(mgr);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		m_wizard = wizard;
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_panel = new WAPanel();
		try {
		m_connection_panel = new JDBCConnectionPanel();
		}
		catch (java.lang.Exception e) {
			e.printStackTrace();
		}
		m_header=new JLabel(m_props.getProperty("Config.JDBCHeader.txt"));
		m_separator = new JSeparator();
	}

	protected void layoutWidgets() {

		GridBagConstraints c = new GridBagConstraints();
		m_header.setPreferredSize(new Dimension(500, 80));
		m_panel.setLayout(new GridBagLayout());

		// header
		c.weightx = 1.0;
		// The weightx of 1.0 set above carries into the separator and connection rows because c is
		// reused.
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// The header keeps its 500x80 preferred size since fill is NONE, while the separator
		// stretches horizontally and the connection panel stretches in both directions.
		c.fill = GridBagConstraints.NONE ;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_header,c);

		// separator
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL ;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_separator,c);

		// jdbc panel
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH ;
		c.insets = new Insets(0,0,0,0);  //top, left, bottom, right
		// If the connection panel failed to construct, it is left out of the layout.
		if (m_connection_panel != null) {
			m_panel.add(m_connection_panel,c);
		}

		add(m_panel);
	}

	public void onNext() {
	}

	public void onConfigUpdated(String val) {
	}

	//verify that there is a connection
	public boolean validateData() {

		// if none of the installed connections can be opened,
		// ask the user if they want to continue
		try {
			// doOK runs before the managers are queried, so whatever it applies from the panel is
			// seen by the connection test below.
			m_connection_panel.doOK();
			JDBCNamedConnection conName=null;

			Vector v=JDBCNamedConnectionFactory.getInstalledConnectionManagers();
			for(int i=0; i<v.size(); i++)
			{
				JDBCNamedConnectionManager mgr=(JDBCNamedConnectionManager)v.get(i);
				Vector cv=mgr.getConnections();
				int j=0;
				while (j<cv.size())  //gives us a JDBCNamedConnection
				{

					conName=(JDBCNamedConnection)cv.get(j);
					try {
     	           	  	// A connection that fails to open is skipped and the next one tried: with
     	           	  	// connection A failing and B opening, the method returns true at B without
     	           	  	// showing any dialog. The opened connection is closed at once, since it
     	           	  	// serves only as a test.
     	           	  	Connection c=JDBCUtils.getDataConnection(conName.getDriver(),conName.getURI(),
     	           	  			conName.getUserid(),conName.getPassword(),null);
    	           	  	c.close();
    	           	  	return true;
					}
					catch(Exception ignore) {

					}
					j++;
				}
			}

			Object[] options = new Object[2];
			options[0]=new String(m_props.getProperty("Yes.txt"));
			options[1]=new String(m_props.getProperty("No.txt"));
			String msg=m_props.getProperty("Config.JDBCHeaderError.txt");
			// The warning dialog defaults to Yes (options[0]). Yes returns true and accepts the
			// step, while No or closing the dialog returns false.
			int n = JOptionPane.showOptionDialog(m_wizard,
					msg,
					EmailServerClientUtils.warningString(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0]);
			if (n==JOptionPane.YES_OPTION) {
				return true;
			}
			return false;
		}
		catch(Exception e) {
			// Any other exception, including one from doOK, is shown to the user, and the step is
			// rejected.
			EmailServerClientUtils.postExceptionDialog(this,e);
		}
		return false;
	}
}
