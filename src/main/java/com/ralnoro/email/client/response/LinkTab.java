/*
 * Wraps one LinkPanel, built from the query window, data collector list and broadcast, as the only
 * centre component of a tab. Refresh and connection closing are forwarded to it, and it is
 * returned as the printable panel.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;

public class LinkTab extends JPanel
{
	private static final long serialVersionUID = 1L;
    private LinkPanel linkPanel;
    
    private Vector dataCollectors=null;
    private BulkEmailBroadcast broadcast=null;
    
 	private QueryWindow m_parent=null;

    
    public LinkTab(QueryWindow parent, Vector dataCollectors,
    		BulkEmailBroadcast b) 
    {
    	m_parent=parent;
        this.dataCollectors=dataCollectors;
        broadcast=b;
        init();
    }

    private void init() 
    {
        // LinkPanel reads the broadcast's moniker and tracked links in its constructor and may
        // start a background link query at once.
        linkPanel=new LinkPanel(m_parent, dataCollectors, broadcast);
        
        try {
            setLayout(new BorderLayout());
            add(linkPanel, BorderLayout.CENTER);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void savePreferences() {
    }

    public void reinit() {
        
    }
    
    public PrintableQueryPanel getPrintablePanel()
    {
    	return linkPanel;
    }
    
    public void closeConnection()
    {
    	linkPanel.closeConnection();
    }
    
    public void refresh()
    {
    	linkPanel.refresh();
    }

}
