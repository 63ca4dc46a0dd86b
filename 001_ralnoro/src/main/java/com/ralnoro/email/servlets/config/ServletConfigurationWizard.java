/*
 * Builds a multi-page wizard dialog that collects web-archive configuration. wizinit adds eight
 * panels as tabs, wires a NEXT transition chain through a WATransitionWizardModel, and then runs
 * createWarFiles under a ProgressDialog so bess.war is built if absent before the user starts.
 * Panels share one ConfigurationInfo, which the WarUpdater also holds, and pages such as the
 * opt-out panel call fireConfigChangedListener to notify the panels registered as
 * ConfigChangeListeners. Cancel and Finish hand off to the save panel and then close the link and
 * opt-out table panels' database connections. setBusy locks the whole content tree during long
 * work and refreshes the navigation buttons afterward.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.event.EventListenerList;

/**
 * The primary class for the BulkEmail Configuration Wizard. This class extends BulkEmailWizard
 * and creates the various panels, along with the flow of the panels.
 * 
 */
public class ServletConfigurationWizard extends BulkEmailWizard
{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Last page of the flow; onCancel and onFinish delegate to it before closing the table panels.
     */
    protected SaveLocationPanel finalPanel;    
    
    /**
     * Stores ConfigChangeListener registrations as alternating class and listener entries, which
     * fireConfigChangedListener walks.
     */
    protected EventListenerList warConfigChangeListenerList = new EventListenerList();
    
    private Properties m_props;
    private ConfigurationInfo m_info = new ConfigurationInfo();
    /**
     * Field initializers run in declaration order, so m_info is already built when this WarUpdater
     * receives it, and both refer to the same ConfigurationInfo instance.
     */
    private WarUpdater m_warInfo = new WarUpdater(m_info);

    /**
     * Static, so every wizard instance shares it; getWizardPreferences replaces it with a fresh
     * object on each call.
     */
    private static ServletWizardPreferences m_prefs;

    private Component m_parent = null;

    /**
     * Kept as fields, unlike most panels, because onCancel and onFinish must call close() on them
     * to release their database connections.
     */
    private LinkTableSelectionPanel linkTablePanel = null;
    private OptOutTableSelectionPanel optoutTablePanel = null;

    private ImageIcon m_image_content;    // Icon for each tab

    /**
     * Instantiates the ServletConfigurationWizard
     * 
     * @throws Exception
     */
    public ServletConfigurationWizard(JFrame parent) throws Exception
    {
        super(parent, "", true);

        // Removes mid/sdm.war and mid/bess.war under the application home before the wizard is
        // built; File.delete returns false rather than throwing when a file is absent, and any
        // other exception is only printed so construction continues.
        try
        {
            File app = BulkEmailUtils.getAppHome();
            String del = BulkEmailUtils.joinPath(app.getAbsolutePath(), "mid", "sdm.war");
            File d = new File(del);
            d.delete();

            del = BulkEmailUtils.joinPath(app.getAbsolutePath(), "mid", "bess.war");
            app = BulkEmailUtils.getAppHome();
            d = new File(del);
            d.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        m_props = ServletUtils.getProperties();
        m_parent = parent;

        init();
    }

    /**
     * Creates a Servlet Configuration Wizard with a dialog as the parent
     * component
     * 
     * @param parent
     * @throws Exception
     */
    public ServletConfigurationWizard(Dialog parent)
        throws Exception
    {
        // Unlike the JFrame constructor, this one deletes no war files before init.
        super(parent, "", true);

        m_props = ServletUtils.getProperties();

        m_parent = parent;
        init();
    }

    private void init()
        throws Exception
    {
        // A failure here is printed and leaves the static m_prefs as it was; the look and feel is
        // applied before wizinit creates the panels, and placement is set before pack.
        try
        {
            m_prefs = new ServletWizardPreferences();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        EmailServerClientUtils.setLookAndFeel(this);
        wizinit();
        setLocationRelativeTo(m_parent);
        pack();

        // When the owner is hidden it is moved to half the wizard's x and y with zero size; a
        // wizard at (400, 300) puts the owner at (200, 150), 0 by 0. In main the owner is already
        // visible, so this is skipped there.
        if (m_parent.isVisible() == false)
        {
            Rectangle bounds = getBounds();
            m_parent.setBounds(bounds.x / 2, bounds.y / 2, 0, 0);
        }
    }

    public ImageIcon getImage()
    {
        return m_image_content;
    }

    /**
     * Initializes all the widgets and classes that we need
     */
    protected void wizinit()
    {
        try
        {
            // Any failure is swallowed and leaves m_image_content null, which addTab then receives
            // for every tab.
            m_image_content = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_links_tracking.gif"));
        }
        catch (Exception e)
        {

        }

        // Every tab gets the same title, taken from the WarConfiguration.txt property.
        String title = m_props.getProperty("WarConfiguration.txt");
        WATransitionWizardModel model;
        model = new WATransitionWizardModel();
        setWizardModel(model);

        WarSelectionPanel sourcePanel;
        sourcePanel = new WarSelectionPanel(this);
        addTab(title, "warSelection", sourcePanel, "warSelection", m_image_content, false);

        ProxyPanel proxyPanel;
        proxyPanel = new ProxyPanel(this);
        addTab(title, "proxyPanel", proxyPanel, "proxyPanel", m_image_content, false);

        ConnectionSelectionPanel connectionPanel;
        connectionPanel = new ConnectionSelectionPanel(this, m_info);
        addTab(title, "connectionSelection", connectionPanel, "connectionSelection", m_image_content, false);
        // Only the connection, additional-jars and JMS panels are registered for config-change
        // events in this method.
        addWarConfigChangedListener(connectionPanel);

        linkTablePanel = new LinkTableSelectionPanel(this, m_info);
        addTab(title, "linkTableSelection", linkTablePanel, "linkTableSelection", m_image_content, false);

        optoutTablePanel = new OptOutTableSelectionPanel(this, m_info);
        addTab(title, "optoutTableSelection", optoutTablePanel, "optoutTableSelection", m_image_content, false);

        AdditionalJarsPanel jarsPanel;
        jarsPanel = new AdditionalJarsPanel(this);
        addTab(title, "additionalJars", jarsPanel, "additionalJars", m_image_content, false);
        addWarConfigChangedListener(jarsPanel);

        JMSSpecificationPanel jmsPanel;
        jmsPanel = new JMSSpecificationPanel(this);
        addTab(title, "jmsSpecification", jmsPanel, "jmsSpecification", m_image_content, false);
        addWarConfigChangedListener(jmsPanel);

        finalPanel = new SaveLocationPanel(this);
        addTab(title, "saveLocation", finalPanel, "saveLocation", m_image_content, false);

        // Each row is {from, event, to}, and the names must match those given to addTab. The NEXT
        // chain runs warSelection, connectionSelection, linkTableSelection, optoutTableSelection,
        // additionalJars, proxyPanel, jmsSpecification, saveLocation, which differs from the order
        // the tabs were added above, where proxyPanel came second.
        String[][] saTransitions = new String[][]
        {
            { "warSelection", "NEXT", "connectionSelection" },
            { "connectionSelection", "NEXT", "linkTableSelection" },
            { "linkTableSelection", "NEXT", "optoutTableSelection" },
            { "optoutTableSelection", "NEXT", "additionalJars" },
            { "additionalJars", "NEXT", "proxyPanel" },
            { "proxyPanel", "NEXT", "jmsSpecification" },
            { "jmsSpecification", "NEXT", "saveLocation" }
        };

        model.addTransitions(saTransitions);

        //
        // Create war automagically..
        //
        String tit = m_props.getProperty("ProgressInitingTitle.txt");
        String msg = m_props.getProperty("ProgressInitingWizard.txt");
        ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);

        m_OpRequestUI.setMessagePreferredSize(new Dimension(300, 50));
        m_OpRequestUI.setTitle(tit);
        m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);

        Object[] plist = new Object[1];

        plist[0] = m_OpRequestUI;
        // The method is named by string, with a one-element argument list holding the dialog
        // itself, matching createWarFiles(ProgressDialog); keep that method's name and parameter
        // list in step with this call.
        m_OpRequestUI.exec(this, "createWarFiles", plist);
    }

    /**
     * Event handler for when someone hits the Cancel buton
     */
    protected boolean onCancel()
    {
        // Save panel first, then both table panels release their connections; this returns true,
        // while onFinish returns false.
        finalPanel.Cancel();
        linkTablePanel.close();
        optoutTablePanel.close();
        return true;
    }

    /**
     * Event handler for when someone hits the Finish button
     */
    protected boolean onFinish()
    {
        finalPanel.Finish();
        linkTablePanel.close();
        optoutTablePanel.close();
        return false;
    }

    /**
     * Does nothing
     */
    protected void onHelp()
    {

    }

    /**
     * Uses the window's current size, so it needs to run after pack or setSize; a 600 by 400
     * window on a 1920 by 1080 screen lands at (660, 340).
     */
    public void centerWindow(Window window)
    {
        Dimension size = window.getSize();
        Dimension screenSize = window.getToolkit().getScreenSize();

        window.setLocation((screenSize.width / 2) - (size.width / 2),
                (screenSize.height / 2) - (size.height / 2));
    }

    /**
     * Walks up getParent() starting from comp itself until a Frame is found; returns comp when it
     * is a Frame, and null when the chain ends without one.
     */
    public Frame getParentFrame(Component comp)
    {
        Frame parentFrame = null;
        Component parent = comp;

        while (parent != null)
        {
            if (parent instanceof Frame)
            {
                parentFrame = (Frame) parent;
                parent = null;
            }
            else
            {
                parent = parent.getParent();
            }
        }

        return parentFrame;
    }

    /**
     * Adds a listener to the wizard that is fired when the configuration changes.
     * 
     * @param l
     */
    public void addWarConfigChangedListener(ConfigChangeListener l)
    {
        warConfigChangeListenerList.add(ConfigChangeListener.class, l);
    }

    /**
     * Removes a given listener from the wizard so that it is no longer fired when the configuration changes
     * 
     * @param l
     */
    public void removeWarConfigChangedListener(ConfigChangeListener l)
    {
        warConfigChangeListenerList.remove(ConfigChangeListener.class, l);
    }

    /**
     * Fires a configuration changed event notification to all listeners
     * 
     * @param updatedPart
     *            The name of the part that was updated
     */
    public void fireConfigChangedListener(String updatedPart)
    {
        // getListenerList holds alternating class and listener entries, so stepping back by two
        // from length minus two visits each listener from last added to first; with the three
        // registrations in wizinit (length 6), i is 4, 2, 0, so the JMS panel is told first and
        // the connection panel last.
        Object[] listeners = warConfigChangeListenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConfigChangeListener.class)
            {
                ((ConfigChangeListener) listeners[i + 1]).onConfigUpdated(updatedPart);
            }
        }
    }

    
    
    public ConfigurationInfo getServletConfigurationInfo()
    {
        return m_info;
    }
    
    public WarUpdater getServletWarUpdater()
    {
        return m_warInfo;
    }
    
    /**
     * Returns an instance of the ServletWizardPreferences object that is used to manage
     * any persistent information for the class.
     * 
     * @return the ServletWizardPreferences object
     */
    public static ServletWizardPreferences getWizardPreferences()
    {
        try
        {
            // Builds a new preferences object on every call; if construction throws, the previous
            // static value is returned, which is null if no construction has ever succeeded.
            m_prefs = new ServletWizardPreferences();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return m_prefs;
    }

    public void setBusy(boolean busy)
    {
        Cursor c = null;

        if (busy == true)
        {
            c = new Cursor(Cursor.WAIT_CURSOR);
        }
        else
        {
            // A null cursor lets each component fall back to its parent's cursor, which undoes the
            // wait cursor.
            c = null;
        }

        this.setCursor(c);
        setLocked(busy, this.getContentPane(), c);
        // setLocked(false) enables every component, so the navigation buttons' enabled state is
        // recomputed after unlocking rather than left all enabled.
        if (busy == false)
        {
            this.updateNavigationButtons();
        }
    }

    /**
     * Depth-first: children are handled before their container. Every Swing component is a
     * Container, so the recursion reaches each component in the tree, not only panels.
     */
    public void setLocked(boolean locked, Container c, Cursor cursor)
    {
        Component[] comp = c.getComponents();

        for (int i = 0; i < comp.length; i++)
        {
            if (comp[i] instanceof Container)
            {
                setLocked(locked, (Container) comp[i], cursor);
            }
        }
        c.setEnabled(!locked);
        c.setCursor(cursor);
    }
    
    public void createWarFiles(ProgressDialog pdlg)
    {
        // The home directory comes from the bulkemail.home system property, with a fixed default
        // path when it is unset.
        String bulkhome = System.getProperty("bulkemail.home", "C:\\Program Files\\SAS\\SASDigitalMarketingClient\\5.3");
        String midDir = BulkEmailUtils.joinPath(bulkhome, "mid");
        File trackingDir = new File(BulkEmailUtils.joinPath(midDir, "tracking"));
        File bessWarFile = new File(BulkEmailUtils.joinPath(midDir, "bess.war"));
        
        boolean b = bessWarFile.exists();

        // bess.war is built from the mid/tracking directory only when it does not already exist; a
        // build failure is printed and the wizard still opens.
        if (!b)
        {
            try
            {
                WarUpdater.createArchiveFile(trackingDir, bessWarFile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }
    
    public static void main(String[] args)
    {
        try
        {
            String title = "Servlet Configuration Wizard";
            JFrame parent = new JFrame(title);

            // The owner frame sits off-screen at 1 by 1 and is shown before the wizard is built,
            // so init finds it visible and leaves its bounds alone.
            parent.setBounds(-1000, -1000, 1, 1);

            try
            {
                ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile(
                        "com/ralnoro/email/client/res/BulkEmailConfigWizard.gif"));
                parent.setIconImage(ic.getImage());
            }
            catch (Exception e)
            {
                
            }
            
            parent.setVisible(true);

            ServletConfigurationWizard wiz = new ServletConfigurationWizard(parent);
            wiz.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Runs after the wizard returns or after a failure; the still-displayable owner frame
        // would otherwise keep the program running.
        System.exit(0);
    }




}
