/*
 * Lets the user pick the JDBC connection and table that hold replies, starting from the settings
 * already in a BulkEmailBounceConfig. initialize wraps the config's connection fields in a data
 * provider and hands it, with the stored table name, to a JDBCTableSelectionPanel. doOK checks the
 * chosen table through BulkEmailUtils.validateReplyTable and asks whether to keep the choice if
 * that check fails. It then copies the selected connection and table back into the config.
 */
package com.ralnoro.email.bouncemgr.config;

import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ReplyTablePanel
	extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JLabel 			m_header_label 	 		= new JLabel();
	private BulkEmailBounceConfig 	m_config			= null;
	private Properties		m_props			= ReplyManagerUtils.getProperties();

	private JDBCTableSelectionPanel m_src_panel			= null;
	
	public ReplyTablePanel(	BulkEmailServer 	server, 
							BulkEmailBounceConfig config ) 
	{
		m_config = config;
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_header_label.setText( m_props.getProperty( "BounceTableConfigHeader.txt") );
		// Built from the config's stored connection name, driver, URI, user and password, so the
		// selector opens on the current connection.
		BulkEmailDataProvider p = new BulkEmailDataProviderImpl( m_config.getConnectionName(),
		                                                         m_config.getJDBCDriver(),
		                                                         m_config.getJDBCUri(),
		                                                         m_config.getJDBCUser(),
		                                                         m_config.getJDBCPassword() );
		// The selector receives a 550 by 160 size and the stored table name as its initial choice.
		m_src_panel = new JDBCTableSelectionPanel( 	null, 
		                                           	new Dimension(550, 160 ),
		                                           	BulkEmailUtils.castProvider( p ),
		                                           	m_config.getJDBCTable() );
	}
	
	
	protected void layoutWidgets() {
		int row = 0;
		int heavy = 10;
		GridBagConstraints c = new GridBagConstraints();
		setLayout( new GridBagLayout() );
		
		// title panel
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 25, 25, 0, 25 );
		add( m_header_label, c );
		row++;
		
		// table panel
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// The selector gets weighty 10 against the header's 1 and fills both ways, so it takes
		// most of the tab's extra space.
		c.weighty = heavy;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets( 0, 5, 25, 5 );
		add( m_src_panel, c );
		
		setMinimumSize( new Dimension( 550, 250 ) );
	}
	
	public boolean doOK() {
		// This provider's settings are copied into m_config below once the table passes validation
		// or the user accepts it anyway.
		JDBCDataProvider p = m_src_panel.getProvider();
		try {
			JDBCDataProvider jp = m_src_panel.getProvider();
			// The check runs on a BulkEmailDataProvider rebuilt from the selector's driver, URI,
			// user, password and properties.
			BulkEmailDataProvider ep = new BulkEmailDataProviderImpl( 	jp.getDriver(), 
											jp.getURI(), 
											jp.getUserID(), 
											jp.getPassword(), 
											jp.getProperties()
												);
			BulkEmailUtils.validateReplyTable( ep, m_src_panel.getTable() );
		} catch( Exception e ) {
			// Falls back to toString when the exception has no message.
			String emsg = ( e.getMessage() != null ) ? e.getMessage() : e.toString();
			StringBuffer b = new StringBuffer( emsg );
			// wrap the message at the first space after every 72 characters
			for( int i = 0; i < b.length(); i++ ) {
				// Positions count within the growing buffer, so breaks are tried from index 72,
				// 144 and so on. For example, with the first space at index 75, a newline goes in
				// at 75, ahead of that space, and scanning resumes after it. With no later space,
				// the newline is appended at the end.
				if( i > 0 && (i % 72 == 0) ) {
					while( true ) {
						if( i >= b.length() || b.charAt( i ) == ' ' )
							break;
						i++;
					}
					b.insert( i, '\n' );
					
				}
			}
			emsg = b.toString();
			String msg = EmailServerClientUtils.formatMessage( "ReplyTableError.txt", 
			                                       emsg );
			Object[] options = new Object[2];
			options[0] = new String( m_props.getProperty( "Yes.txt" ) );
			options[1] = new String( m_props.getProperty( "No.txt" ) );
			// No is the preselected option, and closing the prompt also counts as not choosing
			// Yes.
			int n = JOptionPane.showOptionDialog( this,
			                                      msg,
			                                      EmailServerClientUtils.errorString(),
			                                      JOptionPane.YES_NO_OPTION, 
			                                      JOptionPane.QUESTION_MESSAGE,
			                                      null, options, options[1] );
			// On "Yes" the method continues to the assignments below, so m_config takes the
			// newly selected JDBC settings.
			if( n != JOptionPane.YES_OPTION )
				return false;
		}
		// Reached when validation succeeded or the user chose to keep the settings.
		m_config.setConnectionName( p.getConnectionName() );
		m_config.setJDBCDriver( p.getDriver() );
		m_config.setJDBCPassword( p.getPassword() );
		m_config.setJDBCTable( m_src_panel.getTable() );
		m_config.setJDBCUri( p.getURI() );
		m_config.setJDBCUser( p.getUserID() );
		
		return true;
	}
}
