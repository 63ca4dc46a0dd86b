/*
 * Lets the user choose which broadcast driver on the server acts as the WAP enablement broadcast,
 * and stores that choice as the server property "WapEnablementBroadcast". The constructor reads
 * the current moniker and builds a disabled list showing a placeholder. It then calls refresh,
 * which starts a background thread to fetch the drivers, sort them, fill the list and preselect
 * the row whose moniker matches the stored one, ignoring case. doOK writes the selected driver's
 * moniker, or removes the property when nothing is selected. It does nothing and returns false
 * until that thread has set m_doneLoading.
 */
package com.ralnoro.email.client.config;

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
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class WapConfigPanel extends JPanel{

	private static final long serialVersionUID = 1L;

	private JLabel	 	m_header = null;
	private JScrollPane m_sp = null;
	private JList		m_driver_list = null;
	private Properties	m_props = EmailServerClientUtils.getProperties();
	private BulkEmailServer	m_server = null;
	private String			m_wapDriverMoniker = "";
	private boolean m_doneLoading = false;

	/**
	 * C-tor
	 */
	public WapConfigPanel(BulkEmailServer server) 
	{
		m_server = server;
		// If the property is absent this may be null; equalsIgnoreCase against null is false, so
		// no row is preselected.
		m_wapDriverMoniker = ServerProperties.getProperty( server, "WapEnablementBroadcast", null );
		initPanel();
		refresh();
	}
	
	private void initPanel(){
		m_header = new JLabel(m_props.getProperty("WapConfigHeader.txt"));
		
		m_driver_list = new JList<BulkEmailBroadcast>();
		Vector lv = new Vector();
		lv.add("Loading...");
		// The list is disabled so the placeholder string cannot be selected while loading.
		m_driver_list.setEnabled(false);
		m_driver_list.setListData(lv);
		m_sp = new JScrollPane(m_driver_list);
		m_sp.setPreferredSize(new Dimension(500,380));
		
		GridBagConstraints c = new GridBagConstraints();
		int row=0;
		this.setLayout(new GridBagLayout());



		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(25,20,12,20);
		this.add(m_header,c);
		row++;                                                  

		// A vertical weight of 100 against the header's 1 gives nearly all spare height to the
		// list.
		c.weighty=100;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,20,15,20);
		this.add(m_sp,c);

	}
	
	public boolean doOK()
	{
		try
		{
			// Without this guard, a save made before loading finishes would see no selection and
			// remove the stored setting.
			if ( !m_doneLoading )
				return false;

			Properties props = m_server.getServerProperties();
			BulkEmailBroadcast b = (BulkEmailBroadcast)m_driver_list.getSelectedValue();
			if ( b != null )
			{
				props.setProperty("WapEnablementBroadcast",b.getMoniker());
				m_wapDriverMoniker = b.getMoniker();
				m_server.setServerProperties( props );
				return true;
			}
			
			else
			{
				// An empty selection means no WAP driver, so the property is cleared rather than
				// left at its old value.
				props.remove( "WapEnablementBroadcast" );
				m_server.setServerProperties( props );
				return true;
			}
		}
		catch(Exception e )
		{
			EmailServerClientUtils.postExceptionDialog(this, e );
		}
		// Reached only when reading or saving the server properties threw.
		return false;
	}
	
	public void refresh()
	{
		try
		{
			Thread t = new populateThread();
			t.start();
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
	}
	private class populateThread extends Thread
	{
		public void run()
		{
			try
			{
				Vector v = m_server.getWapDrivers();
				// The sort requires the server's driver objects to be mutually comparable.
				Collections.sort(v);
			
				m_driver_list.setEnabled(true);
				m_driver_list.setCellRenderer( new MyRenderer() );
				m_driver_list.setListData( v );
				// A range can be selected; getSelectedValue in doOK uses the first selected row.
				m_driver_list.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
				for ( int i = 0; i < v.size(); i++ )
				{
					BulkEmailBroadcast b = (BulkEmailBroadcast)v.get(i);
					// The loop does not stop at a match, and each setSelectionInterval replaces
					// the previous selection, so the last matching row stays selected.
					if ( b.getMoniker().equalsIgnoreCase( m_wapDriverMoniker ))
					{
						m_driver_list.setSelectionInterval(i,i);
					}
				}
				// Set only after a successful load; if the fetch throws, the flag stays false and
				// doOK keeps returning false.
				m_doneLoading = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    /**
     * Shared by all renderers and filled by each renderer's constructor; if loading the image
     * fails it stays null and cells draw without an icon.
     */
    ImageIcon m_icon = null;
    private class MyRenderer extends DefaultListCellRenderer 
    {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
    	{
    		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setIcon( m_icon );
    		return this;
    	}
    	
    	public MyRenderer()
    	{
    		try
    		{
    			String file = "com/ralnoro/email/client/res/MobilePhone.gif";
			m_icon = new ImageIcon( XMLUtility.urlFromFile(file) );
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    }

}
