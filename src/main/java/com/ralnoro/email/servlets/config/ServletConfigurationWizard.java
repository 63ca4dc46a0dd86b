/*
 * Modal wizard that builds a servlet WAR configuration: it creates the page tabs, wires the NEXT
 * transitions between them and shares one ConfigurationInfo and one WarUpdater with the pages
 * through getters. Both constructors create those shared objects before init, which loads
 * preferences, applies the look and feel, runs wizinit and sizes the dialog. wizinit ends by
 * running createWarFiles through a ProgressDialog, which builds bess.war from the tracking
 * directory if that archive is missing. Registered pages learn of changes through
 * fireConfigChangedListener, and getServer yields a server only when the parent is a
 * BulkEmailMonitor.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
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

public class ServletConfigurationWizard extends BulkEmailWizard
 {
	private static final long serialVersionUID = 1L;
	protected SaveLocationPanel          finalPanel;
	protected EventListenerList 		 warConfigChangeListenerList = new EventListenerList();
	private Properties 					 m_props;
	private ConfigurationInfo			 m_info;
	private WarUpdater					 m_warInfo;
	/**
	 * Static, so all instances and getWizardPreferences share it; init and getWizardPreferences
	 * each replace it with a new object.
	 */
	private static  ServletWizardPreferences m_prefs;
	private Component                     m_parent = null;
	private LinkTableSelectionPanel linkTablePanel = null;
	private OptOutTableSelectionPanel optoutTablePanel = null;

	
    /**
     * This constructor also deletes sdm.war and bess.war from the mid directory under the app home
     * before init. File.delete returns false instead of throwing when a file is absent, and an
     * exception from the path lookup is printed and ignored.
     */
    public ServletConfigurationWizard(JFrame parent) throws Exception
	{
	    
       super (parent, "", true);
	   m_info = new ConfigurationInfo();
	   m_warInfo = new WarUpdater(m_info);

	  try
	   {
	      File appDir = BulkEmailUtils.getAppHome();
		  String delDir = BulkEmailUtils.joinPath(appDir.getAbsolutePath(),"mid","sdm.war");
		  File delFile = new File(delDir);
		  delFile.delete();
		  delDir = BulkEmailUtils.joinPath(appDir.getAbsolutePath(),"mid","bess.war");
		  appDir = BulkEmailUtils.getAppHome();
		  delFile = new File(delDir);
	 	  delFile.delete();
	   }
	   catch(Exception e)
	   {
		  e.printStackTrace();
	   }
	   
       m_props = ServletUtils.getProperties();
	   m_parent = parent;
       init();
   }

    /**
     * Unlike the JFrame constructor, this one leaves existing WAR files in place.
     */
    public ServletConfigurationWizard(Dialog parent) throws Exception
       {

          super (parent, "", true);
          m_info = new ConfigurationInfo();
          m_warInfo = new WarUpdater(m_info);
		  m_props = ServletUtils.getProperties();
		  m_parent = parent;
          init();
      }
    /**
     * m_parent must be set before init, since init centres the dialog on it and reads its
     * visibility.
     */
    private void init() throws Exception
	{
	   m_info.setPersistOptOutConnectionFile(false);
	   try
	   {
          m_prefs = new ServletWizardPreferences();
	   }
	   catch(Exception e)
	   {
	   	e.printStackTrace();
	   }
      EmailServerClientUtils.setLookAndFeel(this);

	  wizinit();
	  	this.setLocationRelativeTo(m_parent);
	  pack();

	   // Reposition the parent if it isn't visible
		  if(!m_parent.isVisible())
		   {
		        // A hidden parent is moved to half this dialog's coordinates with zero size; for
		        // example, a dialog at (400,300) puts the parent at (200,150).
		        Rectangle bounds = this.getBounds();
				 m_parent.setBounds(bounds.x / 2, bounds.y / 2, 0,0);
		   }

	 }
private   ImageIcon m_image_content ;
public 		ImageIcon getImage() {  return m_image_content; }
	protected void wizinit()
		{
			try
			{


			  // Banner image shared by every tab; a load failure is ignored and leaves it null, so
			  // the tabs get a null icon.
			  m_image_content = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_links_tracking.gif"));
			}catch ( Exception e)
			{
			}


			String title = m_props.getProperty("WarConfiguration.txt");


			WATransitionWizardModel model = new WATransitionWizardModel();
			setWizardModel(model);
            WarSelectionPanel sourcePanel =     new WarSelectionPanel(this);
            addTab(title,"warSelection",     sourcePanel,   "warSelection",    m_image_content,false);
            ProxyPanel proxyPanel = new ProxyPanel(this);
            addTab(title, "proxyPanel", proxyPanel, "proxyPanel",m_image_content,false);
			ConnectionSelectionPanel connectionPanel = new ConnectionSelectionPanel(this,m_info);
			addTab(title,"connectionSelection",     connectionPanel,   "connectionSelection",    m_image_content,false);
			// Within wizinit, the connection, additional jars and JMS pages are the ones
			// registered for config change events.
			addWarConfigChangedListener(connectionPanel);
			linkTablePanel = new LinkTableSelectionPanel(this,m_info);
			addTab(title,"linkTableSelection",linkTablePanel,"linkTableSelection",m_image_content,false);
			optoutTablePanel = new OptOutTableSelectionPanel(this,m_info);
			addTab(title,"optoutTableSelection",optoutTablePanel,"optoutTableSelection",m_image_content,false);
			AdditionalJarsPanel jarsPanel = new AdditionalJarsPanel(this);
			addTab(title, "additionalJars", jarsPanel, "additionalJars",m_image_content,false);
			addWarConfigChangedListener(jarsPanel);
			JMSSpecificationPanel         jmsPanel               = new JMSSpecificationPanel(this) ;
            addTab(title,     "jmsSpecification",              jmsPanel,    "jmsSpecification",        m_image_content, false) ;
			addWarConfigChangedListener(jmsPanel);
			finalPanel =                     new SaveLocationPanel(this);
            addTab(title,     "saveLocation",                   finalPanel,  "saveLocation",            m_image_content, false);
			// Tabs are added in one order, but this table fixes the page sequence: warSelection,
			// connectionSelection, linkTableSelection, optoutTableSelection, additionalJars,
			// proxyPanel, jmsSpecification, saveLocation.
			String [][] saTransitions =
              {
                  {"warSelection","NEXT","connectionSelection"},
				  {"connectionSelection","NEXT","linkTableSelection"},
				  {"linkTableSelection","NEXT","optoutTableSelection"},
				  {"optoutTableSelection","NEXT","additionalJars"},
                  {"additionalJars", "NEXT", "proxyPanel"},
                  {"proxyPanel", "NEXT", "jmsSpecification"},
                  {"jmsSpecification", "NEXT", "saveLocation"},
              } ;
			model.addTransitions(saTransitions);
			String tit = m_props.getProperty("ProgressInitingTitle.txt");
			String msg = m_props.getProperty("ProgressInitingWizard.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
			m_OpRequestUI.setMessagePreferredSize(new Dimension(300, 50));
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
			Object [] plist = new Object[1];
	        plist[0] = m_OpRequestUI;
			// Calls createWarFiles by name through the progress dialog and passes the dialog
			// itself as the single argument.
			m_OpRequestUI.exec(this,"createWarFiles", plist);
	}



	protected boolean onCancel()
     {
		// The save page cancels first, then both table pages are closed before the wizard is
		// allowed to close.
		finalPanel.Cancel();
		linkTablePanel.close();
		optoutTablePanel.close();
         return (true) ;                                        // TRUE allows to close, FALSE prevents closing.
     }

	protected boolean onFinish()
	{
	   // The save page does the finishing work, then both table pages are closed.
	   finalPanel.Finish();
	   linkTablePanel.close();
	   optoutTablePanel.close();
   return (false) ;                                       // TRUE allows to close, FALSE prevents closing.
	}




	protected void onHelp()
	{
	}

    // Center a window    ............................
	 public void centerWindow(Window window)
	 {
	 	// Integer halves: a 300x200 window on a 1920x1080 screen lands at (810, 440).
	 	Dimension size = window.getSize();
		Dimension screenSize = window.getToolkit().getScreenSize();

		window.setLocation(screenSize.width / 2 - size.width / 2,
						   screenSize.height / 2 - size.height / 2);
	 }




		 public Frame getParentFrame(Component comp)
	 {
		   // Walks up the parent chain and returns the first Frame found, which may be comp
		   // itself, or null if there is none; setting comp to null ends the loop.
		   Frame parentFrame = null;


		   while(comp != null)
		   {
				if(comp instanceof Frame)
				{
					parentFrame = (Frame)comp;
					comp = null;
				}
				else
				{
					comp = comp.getParent();
				}
		   }

		   return parentFrame;
	}
	/** Add a WAR configuration change listener to this wizard. */
	public void addWarConfigChangedListener(ConfigChangeListener l)
	{
		warConfigChangeListenerList.add(ConfigChangeListener.class, l);
	}

	/** Remove the specified WAR configuration change listener. */
	public void removeWarConfigChangedListener(ConfigChangeListener l)
	{
		warConfigChangeListenerList.remove(ConfigChangeListener.class, l);
	}

	/** Notify all registered configuration change listeners of the updated part. */
	public void fireConfigChangedListener(String updatedPart)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = warConfigChangeListenerList.getListenerList();

		// Process the listeners last to first, notifying those that are  interested
		for (int i = listeners.length - 2; i >= 0; i-=2)
		{
			// The listener list stores type and listener pairs, so even slots hold the class and
			// odd slots the listener; stepping by 2 from length-2 visits each pair, last
			// registered first.
			if (listeners[i] == ConfigChangeListener.class)
				((ConfigChangeListener)listeners[i+1]).onConfigUpdated(updatedPart);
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
	 * Builds new preferences on every call and stores them in the shared static field; if
	 * construction throws, the object stored before (possibly null) is returned.
	 */
	public static ServletWizardPreferences getWizardPreferences()
	{
		try
		{
          m_prefs = new ServletWizardPreferences();
	   }
	   catch(Exception e)
	   {
	   	e.printStackTrace();
	   }
		return m_prefs;
	}
	/**
	 * Busy shows the wait cursor and disables the whole content tree. Clearing busy passes a null
	 * cursor, so components fall back to their parent's cursor, and updateNavigationButtons then
	 * resets the navigation buttons after setLocked has enabled every component.
	 */
	public void setBusy(boolean busy)
	{
        Cursor c  = null;
        if (busy)
        	c = new Cursor(Cursor.WAIT_CURSOR);
        else
        	c = null;
        setCursor(c);
        setLocked(busy, getContentPane(), c);

        if (!busy)
        	updateNavigationButtons();
	}
	/**
	 * Recurses depth first, so children are set before their container; every Swing component is a
	 * Container, so this reaches each component in the tree.
	 */
	public void setLocked(boolean locked, Container c, Cursor cursor)
    {
        Component[] comp = c.getComponents();
        for (int i = 0; i < comp.length; i++)
        {
           if (comp[i] instanceof Container)
                setLocked(locked, (Container)comp[i], cursor);
        }
        c.setEnabled(!locked);
        c.setCursor(cursor);
    }

	public void createWarFiles(ProgressDialog pdlg)
	{
	   	 // The home directory comes from the bulkemail.home system property.
	   	 String bulkhome = System.getProperty("bulkemail.home", "C:\\Program Files\\SAS\\SASDigitalMarketingClient\\5.4");
		 String midDir = BulkEmailUtils.joinPath(bulkhome, "mid");
		 File trackingDir = new File(BulkEmailUtils.joinPath(midDir, "tracking"));
		 File bessWarFile = new File(BulkEmailUtils.joinPath(midDir, "bess.war"));
		 // bess.war is packed from mid/tracking only when it does not already exist; a failure is
		 // printed and the wizard carries on.
		 if(!bessWarFile.exists())
		 {
			try
			{
		   	 WarUpdater.createArchiveFile(trackingDir, bessWarFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		 }
	}
    public static void main(String [] args)
     {
         try
         {
			 String title = "Servlet Configuration Wizard";
			 JFrame parent = new JFrame(title);
			 // The parent frame is placed off-screen at (-1000,-1000) with size 1x1 but still made
			 // visible, so init's repositioning of a hidden parent does not apply.
			 parent.setBounds(-1000, -1000, 1, 1);
			 try
			   {
                  ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailConfigWizard.gif"));
				  parent.setIconImage(ic.getImage());
			   }
			 catch(Exception e)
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
         // The JVM exits once show returns or after any startup failure.
         System.exit(0);
     }
	public BulkEmailServer getServer()
	{
		// ProxyPanel relies on the null result here to skip its provider comparison.
		if(getParent() instanceof BulkEmailMonitor)
		{
			BulkEmailMonitor monitor = (BulkEmailMonitor) getParent();
			return monitor.getServerInterface();
		}
		else
			return null;
	}
}
