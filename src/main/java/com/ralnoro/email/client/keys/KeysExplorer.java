/*
 * Vertical split pane with the key list on top and the selected key's properties below. The list
 * calls setProperties on selection change, which is forwarded to the details panel; doOK passes
 * saving to the list.
 */
package com.ralnoro.email.client.keys;

import com.ralnoro.email.rmi.BulkEmailServer;

import javax.swing.JSplitPane;

public
class KeysExplorer
	extends JSplitPane
{
    private static final long serialVersionUID = 1L;
    private BulkEmailServer	m_server = null;
	private KeyDetails		m_details = null;
	private KeysListing		m_list = null;

	public
	KeysExplorer( BulkEmailServer server )
	{
		m_server = server;
		m_details = new KeyDetails();
		m_list = new KeysListing( this, server );
		
		this.setTopComponent( m_list );
		this.setBottomComponent( m_details );

		this.setOrientation( JSplitPane.VERTICAL_SPLIT );
		this.setDividerLocation( 200 );
	}

	public void
	setProperties( KeyItem item )
	{
		m_details.setProperties( item );
	}
	
	public boolean 
	doOK() throws Exception
	{
		// Without a server it returns false, so the dialog stays open.
		if ( m_server != null )
		{
			return m_list.doOK();
		}
		
		return false;
	}
}
