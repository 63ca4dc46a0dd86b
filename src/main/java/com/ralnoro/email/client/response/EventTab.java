/*
 * Wraps one EventPanel, built from the query window, data collector list and broadcast, as the
 * only centre component of a tab. The tab forwards refresh and connection closing to that panel
 * and hands it out as the printable panel.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;

public class EventTab extends JPanel
{
	private static final long serialVersionUID = 1L;
    private EventPanel eventPanel;
    
    private Vector dataCollectors=null;
    private QueryWindow m_parent=null;
    private BulkEmailBroadcast m_broadcast=null;
	
    public EventTab(QueryWindow parent, Vector dataCollectors,
    		BulkEmailBroadcast b) 
    {
    	m_parent=parent;
    	this.dataCollectors=dataCollectors;
        m_broadcast=b;
        init();
    }

    private void init() 
    {
        // The panel is built outside the try block, so a failure while constructing it propagates,
        // while a layout failure is only printed.
        eventPanel=new EventPanel(m_parent,dataCollectors,m_broadcast);
        try 
        {
            setLayout(new BorderLayout());
            add(eventPanel, BorderLayout.CENTER);
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }

    public void savePreferences() 
    {
    }

    public void reinit() 
    {
    }
    
    public PrintableQueryPanel getPrintablePanel()
    {
    	return eventPanel;
    }
    
    public void closeConnection()
    {
    	eventPanel.closeConnection();
    }
    
    /**
     * Refresh and closeConnection pass straight through, so all query and connection state lives
     * in the inner panel.
     */
    public void refresh()
    {
    	eventPanel.refresh();
    }

}
