/*
 * Builds a tabbed pane of configuration panels that all edit one BulkEmailServerConfig. The
 * constructor creates every panel. The security and scheduling panels are left out when the server
 * calls they need fail. init then picks which tabs to show from the server mode. doOK validates a
 * few panels first and then asks each existing panel to store its values, stopping early if the
 * tracking panel refuses.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.server.ConfigImpl;

import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed panel for configuration /test dialog
 */

public class Tabber extends JTabbedPane {

	private static final long serialVersionUID = 1L;

    /**
     * Each panel is created in the constructor; only securityTab and schedulingTab can remain
     * null.
     */
    LoggingPanel loggingTab = null;
    ReplyPanel bounceTab = null;
    SendPanel sendTab = null;
    ThreadsPanel generalTab = null;
    TrackingPanel trackingTab = null;
    DynamicPanel dynamicTab = null;
    SASPanel sasTab = null;
    SecurityPanel securityTab = null;    
    JMSConfigPanel jmsTab = null;
    SchedulingPanel schedulingTab = null;
    PropertiesPanel propertiesTab = null;
    
    BulkEmailServerConfig m_config = null;
    BulkEmailServerSecurityMgr m_security = null;
    ScheduleManager m_schedule_mgr = null;
    BulkEmailServer m_server = null;

    Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * Tabbed config test panel. 
     * @param config Bulk email config. parameters
     * @param bconfig Bulk email bounce processing
     */
    public Tabber(BulkEmailServer server, BulkEmailServerConfig config, BulkEmailBounceConfig bconfig) {
        
        m_config = config;
        // server is null while config under way
        m_server = null;
        this.setTabPlacement(JTabbedPane.TOP);
        
        loggingTab = new LoggingPanel(config);
        bounceTab = new ReplyPanel(server, config, bconfig);
        sendTab = new SendPanel(config);
        generalTab = new ThreadsPanel(config);
        trackingTab = new TrackingPanel(null, config);
        dynamicTab = new DynamicPanel(config);
        jmsTab = new JMSConfigPanel(config);
        propertiesTab = new PropertiesPanel(server, config);
        sasTab = new SASPanel(server);
        
        
        try {           
            // sem security manager
            m_security = server.getSecurityManager();
            securityTab = new SecurityPanel(server, config, m_security);
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A failure to fetch the schedule manager is ignored and the panel gets a null
            // manager; only a failure in the panel constructor leaves schedulingTab null.
            try {
                m_schedule_mgr = server.getScheduleManager();
            } catch (Exception ee) {}
            schedulingTab = new SchedulingPanel(server, m_schedule_mgr, config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run after every panel is built, since it adds them as tabs.
        init();
        
        this.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
            }
        });

    }

    private void init() {

        // reset tabs
        if (m_config.getServerMode() == BulkEmailConstants.SERVER_CONTROLLER) {

            // Clearing first means repeated calls never duplicate tabs.
            this.removeAll();
            addTab(m_props.getProperty("Config.LoggingTab.txt"), loggingTab);
            addTab(m_props.getProperty("Config.BounceTab.txt"), bounceTab);
            addTab(m_props.getProperty("Config.SendTab.txt"), sendTab);
            addTab(m_props.getProperty("Config.ThreadsTab.txt"), generalTab);
            addTab(m_props.getProperty("Config.TrackingTab.txt"), trackingTab);
            addTab(m_props.getProperty("Config.DynamicTab.txt"), dynamicTab);
            addTab(m_props.getProperty("ServerProperties.txt"), propertiesTab);
            if (securityTab != null)
                addTab(m_props.getProperty("Config.SecurityTab.txt"), securityTab);
            addTab(m_props.getProperty("Config.JMSTab.txt"), jmsTab);
            if (schedulingTab != null)
                addTab(m_props.getProperty("Scheduling.txt"), schedulingTab);
            addTab(m_props.getProperty("Config.SASTab.txt"), sasTab);
        } else {

            // Outside controller mode only three tabs are shown, yet all panels still exist and
            // doOK still stores every one of them.
            this.removeAll();
            addTab(m_props.getProperty("Config.ThreadsTab.txt"), generalTab);
            addTab(m_props.getProperty("Config.SendTab.txt"), sendTab);
            addTab(m_props.getProperty("Config.TrackingTab.txt"), trackingTab);
        }
    }

    /**
     * Ask widgets to store themselves into the specified config.
     */
    public boolean doOK() {
        // validate first
        boolean ok = loggingTab.validateData();
        if (!ok)
            return false;
        if (securityTab != null) {
            ok = securityTab.validateData();
            if (!ok)
                return false;         
        }
        
        if (schedulingTab != null) {
            ok = schedulingTab.validateData();
            if (!ok)
                return false; 
        }
		
        loggingTab.doOK();

        bounceTab.doOK();
        
        sendTab.doOK();
        
        generalTab.doOK();
        
        // A false result here aborts the save after the logging, bounce, send and threads panels
        // have already stored their values.
        ok = trackingTab.doOK();
        if (!ok)
            return false;
        
        dynamicTab.doOK();

        jmsTab.doOK();                

        propertiesTab.doOK();

        if (securityTab != null)
            securityTab.doOK();
        
        if (schedulingTab != null)
            schedulingTab.doOK();        
        
        if (sasTab != null)
            sasTab.doOK();
                
        return true;
    }

    /**
     * For testing.
     */
    public static void main(String[] args) {
        try {
            JFrame frame = new JFrame();
            BulkEmailServerConfig config = new ConfigImpl(1);

            Tabber tabber = new Tabber(null, config, null);
            frame.getContentPane().add(tabber);

            frame.setSize(600, 500);
            frame.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
