/*
 * A wizard tab that collects the destination server host, user and password for a broadcast
 * migration. The constructor reads localized label text from the shared properties and fills the
 * fields with defaults: the host last saved in the wizard's preferences, or else the source
 * server's host, and the source user. It then lays out the grid. initialize must run before
 * layoutWidgets. validateData opens a connection with the entered values, and on success passes it
 * and the credentials to the wizard and saves the host. onNext fires the "Connection" event, which
 * makes the group tab load groups from that connection.
 */
package com.ralnoro.email.client.migrate;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class ConnectionPanel extends WAPropertyTab {
    private static final long serialVersionUID = 1L;
    private WAPanel m_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    private JLabel m_ServerLabel = new JLabel();
    private JTextField m_ServerField = new JTextField(40);
    private JLabel m_UserLabel = new JLabel();
    private JTextField m_UserField = new JTextField(40);
    private JLabel m_PasswordLabel = new JLabel();
    /**
     * Built as a JPasswordField so typed characters are masked. The JTextField type lets
     * validateData read it with getText.
     */
    private JTextField m_PasswordField = new JPasswordField(40);
    /**
     * Localized strings looked up by key, such as "CredentialServer.txt". A missing key gives null
     * label text.
     */
    private Properties m_props;

    /**
     * The wizard that receives the new connection and credentials and fires the data-collected
     * events.
     */
    private MigrateBroadcastCopyWizard m_wizard = null;

    /**
     * ConnectionPanel
     */
    public ConnectionPanel(MigrateBroadcastCopyWizard wizard) {
        m_wizard = wizard;
        m_props = EmailServerClientUtils.getProperties();
        
        // layoutWidgets adds m_panel, m_header and m_separator, which initialize creates, so
        // swapping these calls would leave m_panel null when its layout is set.
        this.initialize();
        this.layoutWidgets();
    }

    /**
     * initialize
     */
    protected void initialize() {
        m_ServerLabel.setText(m_props.getProperty("CredentialServer.txt"));
        m_UserLabel.setText(m_props.getProperty("CredentialUser.txt"));
        m_PasswordLabel.setText(m_props.getProperty("CredentialPassword.txt"));

        m_panel = new WAPanel();
        
        m_header = new JLabel(m_props.getProperty("MigrateConnect.txt"));
        m_separator = new JSeparator();
        
        // populate reads the source server through m_wizard, so the constructor must assign
        // m_wizard before initialize is called.
        populate();
    }

    /**
     * layoutWidgets
     */
    protected void layoutWidgets() {
        // Rows 0 and 1 put the header and separator across both columns. Each following row has a
        // label in column 0 with weightx 0 and a field in column 1 with weightx 1, so extra width
        // goes only to the fields.
        int row = 0;
        GridBagConstraints c = new GridBagConstraints();

        m_panel.setLayout(new GridBagLayout());

        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_header, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_separator, c);

        row++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 0;
        c.gridy = row;
        m_panel.add(m_ServerLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 1;
        c.gridy = row;
        m_panel.add(m_ServerField, c);

        row++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.gridheight = 1;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 0;
        c.gridy = row;
        m_panel.add(m_UserLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 1;
        c.gridy = row;
        m_panel.add(m_UserField, c);

        row++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 0;
        c.gridy = row;
        m_panel.add(m_PasswordLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 1;
        c.gridy = row;
        m_panel.add(m_PasswordField, c);
        
        
        // The whole grid is added to this tab as a single child.
        this.add(m_panel);
    }    

	private void populate() {
		// Any exception while reading the defaults is swallowed, so fields not yet set stay empty.
		try {
			BulkEmailServerConnectionInfo info = m_wizard.getEmailServer().getConnectionInfo();
			// The host saved under "mwizard.lastserver" wins over the source host. For example,
			// after a successful connect to host B, reopening the wizard shows B even if the
			// source is A.
			m_ServerField.setText(
				MigrateBroadcastCopyWizard.m_prefs.get("mwizard.lastserver", info.getServerHost()));
			// The user is not remembered; it always comes from the source server's connection
			// info.
			m_UserField.setText(info.getClientUser());
		} catch (Exception e) {
			
		}
	}
        
    public void onNext() {
		// GroupSelectorPanel matches the "Connection" tag to load groups from the destination just
		// set by validateData.
		if (m_wizard != null) m_wizard.fireDataCollectedListener("Connection");  	
    }
    

    
    /**
     * Returns true only when m_new_connection ends up non-null; a failed connection shows an error
     * dialog and returns false.
     */
    public boolean validateData() {
    	BulkEmailServer m_new_connection = null;
    	// Host and user are trimmed, but the password is sent exactly as typed, including any
    	// leading or trailing spaces.
    	String server = m_ServerField.getText().trim();
    	String user = m_UserField.getText().trim();
    	String password = m_PasswordField.getText();
    	
		try {		
			m_new_connection = BulkEmailClientConnectionFactory.getServerConnection(server, 
    			user, password, true);

			// setDestinationEmailServer closes any earlier destination connection, so connecting
			// again from this tab keeps only the newest one.
			m_wizard.setDestinationEmailServer(m_new_connection);
			m_wizard.setServer(server);
			m_wizard.setUser(user);
			m_wizard.setPassword(password);
			// The host is saved only after a connection was obtained, so populate offers it as the
			// default next time.
			MigrateBroadcastCopyWizard.m_prefs.put("mwizard.lastserver", server);
		} catch (Exception e) {
		    EmailServerClientUtils.postExceptionDialog(this, e);
		}
		
        if (m_new_connection == null)
            return false;
            
		return true;
    }

    public String getHelpTopic() {
        // The help topic is the fully qualified class name,
        // "com.ralnoro.email.client.migrate.ConnectionPanel".
        return this.getClass().getName();
    }
}
