/*
 * Edits the incoming mail settings of a BulkEmailBounceConfig: server, port, protocol, user,
 * password and folder. initialize fills the fields from the config and wires a digit-only,
 * range-checked port field. init_cb keeps the protocol choice and the default port in step, both
 * at start-up and when the combo box changes. doOK copies every field back into the config and
 * then tries to open the inbox with those settings. If that fails, it asks whether to keep them
 * anyway.
 */
package com.ralnoro.email.bouncemgr.config;

import com.ralnoro.email.bouncemgr.Inbox;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class InboxPanel
	extends JPanel
	implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private JLabel 		m_header_label 	 		= new JLabel();
	
	private JLabel		m_prot_label			= new JLabel();
	/**
	 * Items are added in initialize as POP3 then IMAP, and init_cb selects by index, so that order
	 * must be kept.
	 */
	private JComboBox	m_prot_cbox				= new JComboBox<Object>();
	
	private JLabel		m_server_info			= new JLabel();
	private JLabel		m_server_label 			= new JLabel();
	private JTextField  m_server_entry			= new JTextField();
	
	private JLabel		m_port_label			= new JLabel();
	private JTextField  m_port_entry			= new JTextField();
	
	private JLabel		m_login_label			= new JLabel();
	private JLabel		m_user_label			= new JLabel();
	private JTextField  m_user_entry			= new JTextField();
	
	private JLabel		m_pass_label			= new JLabel();
	private JPasswordField	m_pass_entry			= new JPasswordField();
	
	private JLabel		m_folder_label			= new JLabel();
	private JTextField  m_folder_entry			= new JTextField();
	
	
	private BulkEmailBounceConfig m_config			= null;

	private Properties m_props 	= ReplyManagerUtils.getProperties();
	
	/**
	 * These default ports are used by init_cb to swap ports when the protocol changes, and the
	 * POP3 one by doOK when the port field is empty.
	 */
	private int POP3_DEFAULT_PORT = 110;
	private int IMAP_DEFAULT_PORT = 143;
	
	/**
	 * Last port value accepted by the keyReleased check; it is restored when a typed value exceeds
	 * 65535.
	 */
	int lastValue = POP3_DEFAULT_PORT;
	
	public InboxPanel( 	BulkEmailBounceConfig config ) 
	{
		m_config = config;
		initialize();
		layoutWidgets();
	}

	/**
	 * Any value other than "pop3" (case-insensitive) selects IMAP, and p must be non-null. Indices
	 * 0 and 1 rely on the addItem order in initialize. The port is swapped only when it equals the
	 * other protocol's default, so custom ports survive: 110 becomes 143 when switching to IMAP,
	 * but 995 stays 995. An empty port text is left empty.
	 */
	protected void init_cb( String p ) 
	{
		int port = m_port_entry.getText().trim().equals("") ? 0 : Integer.parseInt( m_port_entry.getText() );
		if( p.equalsIgnoreCase( "pop3" ) ) {
			m_prot_cbox.setSelectedIndex( 0 );
			if( port == IMAP_DEFAULT_PORT )
				m_port_entry.setText( String.valueOf( POP3_DEFAULT_PORT ) );
		} 
		else {
			m_prot_cbox.setSelectedIndex( 1 );
			if( port == POP3_DEFAULT_PORT )
				m_port_entry.setText( String.valueOf( IMAP_DEFAULT_PORT ) );
		}
	}
	
	protected void initialize() {
		setPreferredSize( new Dimension( 500, 300 ) );
		
		m_port_entry.addKeyListener( new KeyAdapter() 
		{
			public void keyTyped(KeyEvent e) {
				// Blocks every typed character except digits, backspace and delete, beeping on
				// each rejected key.
				char c = e.getKeyChar();
				if( 	(!Character.isDigit( c ) ) &&
					(c != KeyEvent.VK_BACK_SPACE ) &&
					(c != KeyEvent.VK_DELETE ) ) 
				{
					getToolkit().beep();
					e.consume();
				}
			}
			public void keyReleased( KeyEvent e )
			{
				// An empty field is allowed while editing and leaves lastValue unchanged.
				if( m_port_entry.getText().trim().equals("") ) {
					return;
				}				
				Integer it = new Integer( m_port_entry.getText() );
				int val = it.intValue();
				// Reverts to the last accepted value when the number is too large for a port. For
				// example, typing 6, 5, 5, 3 stores 6553 in lastValue; a further 6 gives 65536,
				// which is replaced by 6553.
				if( val > 65535 ) {
					System.out.println( m_port_entry.getText() );
					m_port_entry.setText( new Integer( lastValue ).toString() );
					getToolkit().beep();
				} else {
					lastValue = Integer.parseInt( m_port_entry.getText() );
				}
				
			}

		} );
		
		m_header_label.setText( m_props.getProperty("InboxConfigHeader.txt") );
		
		m_prot_label.setText( m_props.getProperty( "Protocol.txt" ) );
		
		m_server_info.setText( m_props.getProperty( "ConfigServerInfo.txt") );
		
		m_login_label.setText( m_props.getProperty( "LoginConfigInfo.txt") );
		
		m_server_label.setText( m_props.getProperty( "IncomingServer.txt") );
		
		m_user_label.setText( m_props.getProperty( "UserName.txt" ) );
		
		m_pass_label.setText( m_props.getProperty( "Password.txt" ) );
		
		m_port_label.setText( m_props.getProperty( "Port.txt") );
		
		m_folder_label.setText( m_props.getProperty("Folder.txt") );
		m_prot_cbox.addItem("POP3");
		m_prot_cbox.addItem("IMAP");
		if( m_config.getEmailServer() != null )
			m_server_entry.setText( m_config.getEmailServer() );
		
		if( m_config.getEmailUser() != null )
			m_user_entry.setText( m_config.getEmailUser() );
		
		if( m_config.getEmailPassword() != null )
			m_pass_entry.setText( m_config.getEmailPassword() );
		
		// A port of zero or less in the config shows 110, the POP3 default.
		if( m_config.getEmailPort() > 0 )
			m_port_entry.setText( Integer.toString( m_config.getEmailPort() ) );
		else
			m_port_entry.setText("110");
		// Seeds lastValue so that the first over-range edit reverts to the initial port.
		lastValue = Integer.parseInt( m_port_entry.getText() );
		
		if( m_config.getEmailFolder() != null )
			m_folder_entry.setText( m_config.getEmailFolder() );
		
		// Runs after the port is filled so init_cb can swap a default port. For example, an IMAP
		// config with no port shows 110 at this point, and init_cb changes it to 143.
		init_cb( m_config.getEmailProtocol() );
		// Registered after init_cb, so the selection made there does not call actionPerformed.
		m_prot_cbox.addActionListener( this );
	}
	
	/**
	 * Lays out one row per setting, with labels in column 0 and entry fields spanning columns 1
	 * and 2. The header spans all three columns, and the server-info and login labels sit alone on
	 * their rows.
	 */
	protected void layoutWidgets() {
		int row = 0;
		// Entry fields get weightx 10 against 1 for labels, so most extra width goes to the
		// entries; every row has weighty 1, so extra height is shared evenly.
		int heavy = 10;
		GridBagConstraints c = new GridBagConstraints();
		setLayout( new GridBagLayout() );
		
		// title panel
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 25, 25, 0, 10 );
		add( m_header_label, c );
		row++;
		
		//protocol
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_prot_label, c );
		
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// This second weightx overrides the 1.0 set above, so the combo box widens like the other
		// entries; weighty keeps the 1.0 from the previous component.
		c.weightx = heavy;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 10, 0, 25 );
		add( m_prot_cbox, c );
		row++;
		
		// server information
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_server_info, c );
		row++;
		
		// server 
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_server_label, c );
	
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 10, 0, 25 );
		add( m_server_entry, c );
		row++;
		
		// port
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_port_label, c );
	
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 10, 0, 25 );
		add( m_port_entry, c );
		row++;
		
		
		// login
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_login_label, c );
		row++;
		
		// user 
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_user_label, c );
	
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 10, 0, 25 );
		add( m_user_entry, c );
		row++;
		
		// password
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 25, 0, 10 );
		add( m_pass_label, c );
	
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 10, 0, 25 );
		add( m_pass_entry, c );
		row++;	
		
		// folder
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Only the last row has a bottom inset, leaving 20 pixels below the form.
		c.insets = new Insets( 0, 25, 20, 10 );
		add( m_folder_label, c );
	
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 0, 10, 20, 25 );
		add( m_folder_entry, c );
	}
	
	public boolean doOK() {
		// All fields are written to m_config before the connection test, so the config holds the
		// new values even when the user then declines to keep them.
		m_config.setEmailServer( m_server_entry.getText() );
		m_config.setEmailUser( m_user_entry.getText() );
		m_config.setEmailPassword( new String( m_pass_entry.getPassword() ) );
		String p = (String) m_prot_cbox.getSelectedItem();
		// Stored in lower case, for example POP3 becomes pop3, the form that init_cb compares
		// against without regard to case.
		p = p.toLowerCase();
		
		m_config.setEmailProtocol( p );
		m_config.setEmailFolder( m_folder_entry.getText() );
		// An empty port is saved as 110 whichever protocol is selected.
		if( m_port_entry.getText().trim().equals( "" ) ) 
			m_config.setEmailPort( POP3_DEFAULT_PORT );
		else
			m_config.setEmailPort( Integer.parseInt( m_port_entry.getText() ) );
		try {
			// Opens the inbox with the new settings and closes it again only as a connection
			// check; any exception from these three calls leads to the prompt below.
			Inbox inbox = new Inbox( m_config );
			inbox.getFolder();
			inbox.close( false );
		} catch( Exception e ) {
			String msg = EmailServerClientUtils.formatMessage( "InboxError.txt", 
			                                       e.getMessage() );
			Object[] options = new Object[2];
			options[0] = new String( m_props.getProperty( "Yes.txt" ) );
			options[1] = new String( m_props.getProperty( "No.txt" ) );
			// No is preselected. Choosing Yes returns true, so the settings are kept despite the
			// failed check. Choosing No or closing the prompt returns false and keeps the dialog
			// open.
			int n = JOptionPane.showOptionDialog( this,
			                                      msg,
			                                      EmailServerClientUtils.errorString(),
			                                      JOptionPane.YES_NO_OPTION, 
			                                      JOptionPane.QUESTION_MESSAGE,
			                                      null, options, options[1] );
			return ( n == JOptionPane.YES_OPTION );
			                    	             
		}
		return true;
	}

	public void actionPerformed( ActionEvent e ) {
		// Switching to IMAP, for example, selects index 1 and turns a port of 110 into 143.
		JComboBox cb = (JComboBox) e.getSource();
		String p = (String) cb.getSelectedItem();
		init_cb( p );
	}
}
