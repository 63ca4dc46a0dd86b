/*
 * Holds the four configuration tabs, each given the same shared BulkEmailBounceConfig, and commits
 * them together. The config comes either from the caller or from the server. doOK saves it back
 * the same way: to the server when one was given, otherwise through ReplyMgrConfigImpl.write.
 */
package com.ralnoro.email.bouncemgr.config;

import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.bouncemgr.ReplyMgrPanel;
import com.ralnoro.email.bouncemgr.category.PriorityPanel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.config.JMSConfigPanel;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.swing.JTabbedPane;

public class ConfigTabber
	extends JTabbedPane
{
	private static final long serialVersionUID = 1L;
	BulkEmailBounceConfig m_config 		= null;
	
	InboxPanel m_inbox_panel 			= null;
	ReplyTablePanel m_table_panel	 		= null;
	PriorityPanel m_priority_panel			= null;
	
	ReplyMgrPanel m_bouncePanel				= null;
	JMSConfigPanel m_jms_panel				= null;
	
	BulkEmailServer m_server				= null;
	
	Properties m_props 				= ReplyManagerUtils.getProperties();

	
	
	public ConfigTabber( BulkEmailBounceConfig config, ReplyMgrPanel bouncePanel ) {
		m_config = config;
		m_bouncePanel = bouncePanel;
		setTabPlacement( TOP );
		init();
	}
	
	public ConfigTabber( BulkEmailServer server, ReplyMgrPanel bouncePanel ) 
		throws RemoteException 
	{
		m_server = server;
		m_bouncePanel 	= bouncePanel;
		// The remote fetch may throw RemoteException, which this constructor passes on to its
		// caller.
		m_config		= server.getBounceConfigObject();
		setTabPlacement( TOP );
		init();
		
	}
	
	private void init() {
		removeAll();
		m_inbox_panel 	 = new InboxPanel( m_config );
		m_table_panel	 = new ReplyTablePanel( m_server, m_config );
		m_priority_panel = new PriorityPanel( m_config, m_bouncePanel );
		m_jms_panel		= new JMSConfigPanel( m_config );
		addTab( m_props.getProperty( "InboxTab.txt" ), 		m_inbox_panel 		);
		addTab( m_props.getProperty( "BounceTableTab.txt"), 	m_table_panel	 	);
		addTab( m_props.getProperty( "Priority.txt"), 		m_priority_panel	);
		addTab( m_props.getProperty( "JMS.txt"), 		m_jms_panel	);
	}
	
	/**
	 * Applies the tabs in display order and stops at the first that returns false. Panels before
	 * that one have already written into m_config, as InboxPanel and ReplyTablePanel do, but
	 * nothing is saved.
	 */
	public boolean doOK() {
		boolean done = m_inbox_panel.doOK();
		if( !done )
			return done;
		
		done = m_table_panel.doOK();
		if( !done )
			return done;
		
		done = m_priority_panel.doOK();
		if( !done )
			return done;
		
		done = m_jms_panel.doOK();
		if( done ) {
			try {
				// m_server is null when the config constructor was used, so that path writes the
				// config locally.
				if( m_server != null )
					m_server.setBounceConfigObject( m_config );
				else
					ReplyMgrConfigImpl.write( m_config );
			} catch( Exception e ) {
				// A save failure is reported and returns false, so the dialog stays open for
				// another attempt.
				EmailServerClientUtils.postExceptionDialog( this, e );
				return false;
			}
		}
		return done;
		
	}
}
