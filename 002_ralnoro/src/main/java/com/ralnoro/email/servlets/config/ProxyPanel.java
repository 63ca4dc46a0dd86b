/*
 * Wizard page that collects a list of proxy base URLs, probes each one's tracking servlets and
 * hands the list to the shared ConfigurationInfo. Adding goes through an input dialog, then
 * testTrackingServlets (which calls validateCrumb and validateTracker), then an optional
 * provider-mismatch confirmation against the server the wizard is attached to, and finally an
 * append to proxyVector. Removal deletes the selected rows, and the remove button is enabled only
 * while a selection exists. The collected list reaches ConfigurationInfo only when validateData is
 * called.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProxyPanel extends WAPropertyTab implements ActionListener, ConfigChangeListener, ListSelectionListener 
 {
	private static final long serialVersionUID = 1L; 
	private WAPanel		m_panel;
	private JLabel		m_header;
	private JSeparator	m_separator;
	private JLabel	    m_proxyLabel;
	private JList   	m_proxyList;
	private JButton		addProxy_button;
	private JButton		removeProxy_button;
	private JScrollPane	scrollPane;
	private Properties 	m_props;
	private ServletConfigurationWizard m_wizard;
	private ConfigurationInfo m_info;
	/**
	 * Rows shown by m_proxyList and passed as-is to ConfigurationInfo.setProxies in validateData;
	 * each add or remove is followed by updateUI so the list repaints.
	 */
	private Vector	proxyVector = new Vector();
	
	/**
	 * The properties must be loaded before initialize, because initialize looks up every label
	 * text through m_props; layoutWidgets must come after initialize since it places the widgets
	 * created there.
	 */
	public ProxyPanel(ServletConfigurationWizard wizard)
	{
		m_wizard = wizard;
		m_props = ServletUtils.getProperties();
		m_info = wizard.getServletConfigurationInfo();
		m_props = ServletUtils.getProperties();
		
		initialize();
		
		layoutWidgets();
		
	}
	
	protected void initialize()
	{
		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("ProxyHeader.txt")); 
		m_header.setPreferredSize(new Dimension(450, 80));
		m_separator = new JSeparator();
		m_proxyLabel = new JLabel(m_props.getProperty("Proxy.txt"));
		// Built on proxyVector itself, so changes made to the Vector show in the list once
		// updateUI runs.
		m_proxyList  = new JList(proxyVector);
		scrollPane = new JScrollPane(m_proxyList);
		scrollPane.setPreferredSize(new Dimension(300,225));
		m_proxyList.addListSelectionListener(this);
		addProxy_button = new JButton(m_props.getProperty("AddProxy.txt"));
		addProxy_button.addActionListener(this);
		removeProxy_button = new JButton(m_props.getProperty("RemoveProxy.txt"));
		removeProxy_button.addActionListener(this);

	}
	
	/**
	 * Three-column grid: header, separator and label fill rows 0 to 2, the list spans rows 3 and 4
	 * in column 0, and the two buttons sit beside it in column 1.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout() );
		
		// add header label
		c.weightx=1.0;
		c.gridx=0;
		c.gridy=0;
		c.gridwidth=3;
		c.gridheight=1;
		c.anchor = c.WEST;
		c.weighty = 1.0;
	    c.fill = c.NONE;
	    c.insets = new Insets(5,0,5,0);
	    m_panel.add(m_header,c);
	    
	    // add separator
	    c.gridx = 0;
	    c.gridy = 1;
	    c.gridwidth = 3;
	    c.gridheight = 1;
	    c.anchor = c.WEST;
		c.weighty = 1.0;
	    c.fill = c.HORIZONTAL;
	    c.insets = new Insets(5,0,5,0);
	    m_panel.add(m_separator, c);
	    
	    // add proxy label
	    c.gridx = 0;
	    c.gridy = 2;
	    c.gridwidth = 3;
	    c.gridheight = 1;
	    c.anchor = c.WEST;
		c.weighty = 1.0;
	    c.fill = GridBagConstraints.VERTICAL;
	    c.insets = new Insets(25,0,5,0);
	    m_panel.add(m_proxyLabel, c);
	    
	    // add proxy list
	    c.gridx = 0;
	    c.gridy = 3;
	    c.gridwidth = 1;
	    c.gridheight = 2;
	    c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(5,5,5,0);
	    m_panel.add(scrollPane, c);
	    
	    // add addProxy_button
	    
	    c.gridx = 1;
	    c.gridy = 3;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.NORTH;
		c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(5,5,5,0);
	    m_panel.add(addProxy_button, c);
	    
	    // add removeProxy_button
	    
	    c.gridx = 1;
	    c.gridy = 4;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.NORTH;
		// The weight of 10 gives row 4 most of the spare height, and the NORTH anchor keeps the
		// remove button at the top of that cell, just under the add button.
		c.weighty = 10.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(5,5,5,0);
	    m_panel.add(removeProxy_button, c);
	    
	    
	    add(m_panel);
	    // Starts disabled because the list starts empty with nothing selected.
	    removeProxy_button.setEnabled(false);
	}
	/**
	 * Enables removal only when at least one row is selected; runs on every selection change
	 * through valueChanged.
	 */
	private void setRemoveButtonState()
	{
		int[] idx = null;
		idx = m_proxyList.getSelectedIndices();
		
		if (idx.length == 0)
		{
	   		removeProxy_button.setEnabled(false);
		}
		else
		{	
	   		removeProxy_button.setEnabled(true);
		}
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
	    	setRemoveButtonState();
	}
	
public void onNext()
{
	//do nothing.
}
	    
	public void	actionPerformed(ActionEvent e)
    {
    	Object obj = e.getSource();
        
        if (obj == addProxy_button)
        {
        	Object[] possibilities = null;
    		String newProxy = null;
    		// A null result means the user cancelled, and the method returns without touching the
    		// list.
    		newProxy = (String) JOptionPane.showInputDialog(m_wizard,
    		                         m_props.getProperty("EnterProxy.txt"),
    		                         m_props.getProperty("EnterProxyTit.txt"),
    		                         JOptionPane.PLAIN_MESSAGE,
    		                         null,
    		                         possibilities,
    		                         "");
    		if (newProxy == null)
    			return;
    		newProxy = newProxy.trim();
    		// testTrackingServlets appends its own slash, so the probe gets the same URLs whether
    		// or not the slash below is added.
    		boolean valid = testTrackingServlets(newProxy,false);
        	// For example, " proxy/app " becomes "proxy/app/" after trim; an empty string stays
        	// empty and is later not added.
        	if (newProxy.length() > 0 && !newProxy.endsWith("/"))
        		newProxy = newProxy+"/";
    		if(valid)
    		{
            	try
            	{
                	JDBCDataProvider selectedProvider = m_info.getProvider();
                	BulkEmailServer server = m_wizard.getServer();
                	// getServer returns null unless the wizard's parent is a monitor, and in that
                	// case the mismatch check is skipped.
                	if(server != null)
                	{
	                	BulkEmailDataProvider  existingProvider = (BulkEmailDataProvider) m_wizard.getServer().getResponseProvider();
	                	// When the connection chosen in the wizard differs, ignoring case, from
	                	// the server's response provider, the user must confirm; any answer other
	                	// than the first option, Yes, returns without adding.
	                	if(!(selectedProvider.getURI().equalsIgnoreCase(existingProvider.getURI())))
	                	{
	                		Object[] options = new Object[2];
	                	    options[0] = new String(m_props.getProperty("Yes.txt"));
	                	    options[1] = new String(m_props.getProperty("No.txt"));
	                	    String msg = ServletUtils.formatMessage(m_props.getProperty("WrongProvider.txt"),existingProvider.getURI(),selectedProvider.getURI());
	                		int n = JOptionPane.showOptionDialog(this, msg, EmailServerClientUtils.warningString(),
									 JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
									 null, options, options[0]);
							if (n!=0) 
								return;
	                	}
                	}
            	}
            	catch(Exception ex)
            	{
            		// The exception is shown to the user and execution continues to the append
            		// step below.
            		EmailServerClientUtils.postExceptionDialog(this, ex);            		
            	}
    		}
    		else
    		{
        		// The probe failed, but the user may still add the URL by choosing Yes; No, or
        		// closing the dialog (which returns -1), leaves the list unchanged.
        		Object[] options = new Object[2];
        	    options[0] = new String(m_props.getProperty("Yes.txt"));
        	    options[1] = new String(m_props.getProperty("No.txt"));
        	    String msg = m_props.getProperty("ProxyError.txt");
        		int n = JOptionPane.showOptionDialog(this, msg, EmailServerClientUtils.warningString(),
						 JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						 null, options, options[0]);
				if (n!=0) 
					return;
    		}
    		// Input of only spaces arrives here as an empty string and is skipped; the list is not
    		// checked for duplicates, so a repeated URL is appended again.
    		if ((newProxy != null) && (newProxy.length() > 0))
    		{
    			proxyVector.add(newProxy);
    			m_proxyList.updateUI();
    		}
        }
        
        if (obj == removeProxy_button)
        {
        	int[] idx = null;
        	idx = m_proxyList.getSelectedIndices();
        	// Removes from the highest selected index down, because deleting a lower row first
        	// would shift the later rows; for example, selection [1,3] removes 3, then 1.
        	for (int i = idx.length-1; i > -1; i--)
         	{
         		proxyVector.remove(idx[i]);
         
         		m_proxyList.updateUI();
         	}
        }
    }
	
	/**
	 * Nothing on this page is rejected, so it returns true once the Vector is stored.
	 */
	public boolean validateData() 
	{
    	m_info.setProxies(proxyVector);	
    	
    	return true;
    }
	public void onConfigUpdated(String val)
	{
		//nothing to do here.
	}

	public String getHelpTopic()
	{
		// The help topic key is the fully qualified class name.
		return this.getClass().getName();
	}
	/**
	 * Derives two servlet URLs from the base, e.g. "h/app" gives "h/app/crumblet" and
	 * "h/app/redir". The crumblet URL must pass BulkEmailUtils.testURL and not resolve to
	 * localhost, then the redir URL must pass testTrackingServlet with the test link and also not
	 * be localhost. Any exception is shown in a dialog and counts as a failed probe.
	 */
	private boolean testTrackingServlets(String base, boolean postResults)
	{
		if (!base.endsWith("/"))
			base += "/";
		
		String redir = base+"redir";
		String crumb = base+"crumblet";
		try
		{
			if (crumb.trim().length() <= 0)
				return false;
			if(!BulkEmailUtils.testURL(crumb))
				return false;
			if(!validateCrumb(crumb))
				return false;
		}
		catch (Exception exception)
		{
			EmailServerClientUtils.postExceptionDialog(this,exception);
			return false;
		}
		try
		{
			// The link the redir servlet is asked to forward to; it can be overridden with the
			// sem.testlink system property.
			String link = System.getProperty("sem.testlink","http://www.vendor.example");
			if (!BulkEmailUtils.testTrackingServlet(redir,link))
			{
				return false;
			}
			if(validateTracker(redir))
				return true;
			return false;
		}
		catch (Exception exception)
		{
			EmailServerClientUtils.postExceptionDialog(this,exception);
			return false;
		}
	}
	/**
	 * Lower-cases the host parsed from the URL and rejects localhost, showing an error dialog
	 * first. A null or blank string leaves the host empty and passes. A malformed URL throws from
	 * the URL constructor and is reported as a failure.
	 */
	public boolean validateCrumb(String crumb)
	{
		try
		{
			String host = "";
			String text = crumb;
			if (text != null && text.trim().length() > 0)
			{
				URL url = new URL(text);
				host = url.getHost();
				host = host.toLowerCase();
			}
			if (host.equals("localhost"))
			{
				JOptionPane.showMessageDialog(this, m_props.getProperty("NoLocalHost.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}

	/**
	 * Applies the same localhost rule to the redir URL; for example, an upper-case "LocalHost"
	 * host is lower-cased first and still rejected.
	 */
	public boolean validateTracker(String redir)
	{
		try
		{
			String host = "";
			String text = redir;
			if (text != null && text.trim().length() > 0)
			{
				URL url = new URL(text);
				host = url.getHost();
				host = host.toLowerCase();
			}
			if (host.equals("localhost"))
			{
				JOptionPane.showMessageDialog(this, m_props.getProperty("NoLocalHost.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}
}
