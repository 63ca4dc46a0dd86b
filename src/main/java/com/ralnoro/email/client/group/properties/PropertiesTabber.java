package com.ralnoro.email.client.group.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class represents the tab view within the properties dialog box.
 * 
 */
public class PropertiesTabber
    extends JTabbedPane
    implements ChangeListener
{

	private static final long serialVersionUID = 1L;
	BulkEmailBroadcastGroup group;
    BulkEmailServer server;
    
    GeneralTab gtab = null;
    SecurityTab stab = null;
    
    Properties m_props = null;    
    
    public PropertiesTabber(BulkEmailMonitor    emailMonitor, 
                            BulkEmailBroadcastGroup group ) 
    {
        this.server = emailMonitor.getServerInterface();
        // server and group must be set before initTabber, which builds the tabs from them.
        this.group = group;
        m_props = EmailServerClientUtils.getProperties();
        initTabber();
    }

    public PropertiesTabber(BulkEmailServer s, BulkEmailBroadcastGroup group) {
        this.server = s;
        this.group = group;
        m_props = EmailServerClientUtils.getProperties();
        initTabber();
    }
    
    private void initTabber(){
 
        // add general tab for this group 
        try {
            // If anything here throws, the tabs not yet added are skipped and the error is only
            // printed. The change listener is still registered.
            gtab = new GeneralTab(this.server,group);
            this.addTab( m_props.getProperty("General.txt"), gtab);

            // add security tab for administrators, except for security manager type 11
            if(BulkEmailMonitor.isAdmin(this.server)){
            	if(server.getSecurityManager().getType() != BulkEmailConstants.SECURITY_NONE){
	                // When this branch is skipped, stab stays null and doOK does not check it.
	                stab = new SecurityTab(server , group);
	                this.addTab(
	                		m_props.getProperty("Group.SecurityTabTitle.txt"), 
	                		stab );            		
            	}
            }
            

        } catch (Exception e){
            e.printStackTrace();
        }

        // prepare to handle the tab changes that take place
        this.addChangeListener(this);
    }


    
    // tab state changes need no handling
    public void stateChanged( ChangeEvent e ) {
    }

    
    /**
     * Callback to check the contents of all tab panels.
     * @return true if all data is good
     */
    public boolean doOK() 
    {
    	// The security tab is validated first, and the first failing tab stops the check. A
    	// general tab that was not built fails it.
    	if (stab != null)
    	{
    		if (!stab.doOK()) return false;
    	}
    	if (gtab == null || !gtab.doOK()) return false;
    	return true;
    	
    }
}
