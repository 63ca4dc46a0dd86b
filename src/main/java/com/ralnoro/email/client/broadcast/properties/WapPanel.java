/*
 * Lets the user pick which WAP driver a broadcast uses. The constructor reads the current choice
 * from the broadcast's WapEnablementBroadcast property, falling back to the server's value. It
 * then builds a disabled list that shows a loading entry. Next it starts a thread that fills the
 * list with the server's drivers and selects the one whose moniker matches. doOK writes the
 * selected driver's moniker back to the broadcast only when it differs, ignoring case, from the
 * remembered one.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * WapPanel is used for selection of a WAP driver in the 
 * broadcast properties panel.
 *   
 */
public class WapPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private JLabel m_header = null;
	private JScrollPane m_sp = null;
	private JList m_driver_list = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailServer m_server = null;
	/**
	 * May be null when neither the broadcast nor the server has a value; equalsIgnoreCase(null) is
	 * false, so then no entry is preselected and any selection counts as a change in doOK.
	 */
	private String m_wapDriverMoniker = "";
	private BulkEmailBroadcast m_broadcast = null;
	
	/**
	 * WapPanel refers to a remote server and a BulkEmailBroadcast.
	 * The currently selected WAP driver is taken from the broadcast,
	 * falling back to the server's setting.
	 *
	 * @param server Handle to remote server
	 * @param b BulkEmailBroadcast to view/edit
	 */
	public WapPanel( BulkEmailServer server, BulkEmailBroadcast b ) {
		m_server = server;
		m_broadcast = b;
		
		// The server value serves only as the default for this lookup; nothing is written to the
		// broadcast until doOK finds a change.
		this.m_wapDriverMoniker = this.m_broadcast.getProperty( 
				"WapEnablementBroadcast", 
				ServerProperties.getProperty( this.m_server, "WapEnablementBroadcast", null ) );
		
		initPanel();
		refresh();
	}
	
	/**
	 * Instantiate the list of available WAP drivers
	 */
	private void initPanel() {
		m_header = new JLabel( m_props.getProperty( "WapTabHeader.txt" ) );
		
		m_driver_list = new JList();
		
		Vector lv = new Vector();
		// Placeholder row while the fetch runs; the list stays disabled so the user cannot select
		// this String entry, which doOK would cast to BulkEmailBroadcast.
		lv.add( "Loading..." );
		m_driver_list.setEnabled( false );
		m_driver_list.setListData( lv );
		m_sp = new JScrollPane( m_driver_list );
		// The scroll pane asks for 500 by 380 pixels; below, the header row has weighty 1 against
		// the list's 100, so nearly all extra height goes to the list.
		m_sp.setPreferredSize( new Dimension( 500, 380 ) );
		
		GridBagConstraints c = new GridBagConstraints();
		
		int row = 0;
		
		this.setLayout( new GridBagLayout() );
		
		// header
		c.weightx = 1.0;
		c.gridx= 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty=1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 25, 10, 12, 10 );
		this.add( m_header, c );

		// driver list
		row++;
		c.weighty=100.0;
		c.gridx=0;
		c.gridy= row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets( 5, 10, 15, 10 );
		this.add( m_sp, c );
	}

	/**
	 * Gather the properties we may have changed whilst in
	 * the scope of this panel.
	 * @return true if the selected WAP driver changed
	 */
	public boolean doOK()  {
		try{
			// Once the list is loaded, every entry is a BulkEmailBroadcast; with nothing selected
			// the broadcast is left unchanged and false is returned.
			BulkEmailBroadcast b = (BulkEmailBroadcast)this.m_driver_list.getSelectedValue();
			if( b==null )
				return false;
			// Monikers that differ only in case, such as abc and ABC, count as equal, so nothing
			// is written.
			if( !b.getMoniker().equalsIgnoreCase( m_wapDriverMoniker ) ) {
				this.m_broadcast.setProperty( "WapEnablementBroadcast", b.getMoniker() );
				this.m_wapDriverMoniker = b.getMoniker();
				// Remembering the new moniker makes a second doOK with the same selection return
				// false.
				return true;
			}
			else
				return false;
		} catch( Exception e ) { 
			e.printStackTrace();
			return false;
		}
	}
	
	public void refresh() {
		// Each call starts a new thread that reloads the whole driver list from the server.
		Thread t = new populateThread();
		t.start();
	}
	
	private class populateThread extends Thread {
		@Override
		public void run() {
			try {
				Vector v = m_server.getWapDrivers();
				m_driver_list.setEnabled( true );
				m_driver_list.setListData( v );
				m_driver_list.setCellRenderer( new MyRenderer() );
				// Single-interval mode still allows a range of rows; doOK reads getSelectedValue,
				// which is the entry at the lowest selected index.
				m_driver_list.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
				for( int i=0; i < v.size(); i++ ) {
					BulkEmailBroadcast b = (BulkEmailBroadcast)v.get( i );
					// Every match resets the selection to that one row, so if several monikers
					// match ignoring case, the last of them stays selected.
					if( b.getMoniker().equalsIgnoreCase( m_wapDriverMoniker ) )
						m_driver_list.setSelectionInterval( i, i );
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Shared by all renderers: each MyRenderer built, once per refresh, overwrites it. It stays
     * null if the image cannot be loaded, and entries then show no icon.
     */
    ImageIcon m_icon = null;
    
    private class MyRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            
            // The base class sets the text from the value's toString and applies the selection
            // colours; only the icon is added here.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
           
            setIcon( m_icon );
            return this;
        }
        
	    public MyRenderer() {
			try {
				String file = "com/ralnoro/email/client/res/MobilePhone.gif";
				m_icon = new ImageIcon( XMLUtility.urlFromFile( file ));
			} catch( Exception e ) {
				//No image icon
			}	    	
	    }
    }
}
