package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.config.WarUpdater;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel for configuring the tracking servlet URLs.
 */

public class TrackingPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;


	//  Main Visual COmponents --------------------------------------------
	//
	private JLabel m_tracking_label = new JLabel();

	//  Main Panel--------------------------------------------
	//
	private JPanel m_panel = new JPanel();

	//  TRACKING PANEL  ----------------------------------------------------

	private BulkEmailServerConfig m_config = null;
	private Properties m_props = EmailServerClientUtils.getProperties();

	private JRadioButton m_use_existing = null;
	private JRadioButton m_new_war = null;

	private JLabel m_base_label = null;
	private JTextField m_base_field = null;

	private JButton m_test_button = null;
	
	private BulkEmailConfigWizard m_wizard = null;
	
	private JCheckBox m_service = null;


	/**
	 * With a wizard, validateData can build WAR files and store settings in the wizard's new
	 * configuration.
	 */
	public TrackingPanel(BulkEmailConfigWizard parent, BulkEmailServerConfig config)
	{
		super();
		m_config = config;
		m_wizard = parent;
		
		initialize();
		layoutWidgets();
	}


	/**
	* This constructor has no wizard, so no WAR files are created.
	* It will only allow for specification of the URLs and not provisioning.
	* 
	* @param config
	*/
	public TrackingPanel(BulkEmailServerConfig config)
	{
		super();
		m_config = config;
		m_wizard = null;
		
		initialize();
		layoutWidgets();
	}


	protected void initialize()
	{

		m_service = new JCheckBox(m_props.getProperty("ServiceRegister.txt"));
		
		m_panel.setPreferredSize(new Dimension(500, 350));
		
		m_tracking_label.setText(m_props.getProperty("TrackingDefaults.txt"));

		m_use_existing = new JRadioButton(m_props.getProperty("Config.UsingExistingWar.txt"), true);
		m_new_war = new JRadioButton(m_props.getProperty("Config.CreateNewWar.txt"));

		// start the url base stuff
		m_base_field = new JTextField();
		m_base_label = new JLabel(m_props.getProperty("Config.BaseURL.txt"));

		m_test_button = new JButton(m_props.getProperty("Test.txt"));
		m_test_button.addActionListener(this);

		//	add to button group
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_use_existing);
		bg.add(m_new_war);

		String href = m_config.getTrackerHREF();
		if (href == null) href = "";

		if (href.endsWith("redir"))
			href = href.substring(0, href.length() - "redir".length());
		m_base_field.setText(href);

		// The existing-WAR button starts selected, so the base field, its label and the Test
		// button start enabled.
		setButtonStates();

		m_use_existing.addActionListener(this);
		m_new_war.addActionListener(this);

		// The panel always starts in the config variant with the WAR choice hidden.
		// TrackingTabPanel switches it back after construction.
		setConfigDialogVariant(true);
	}


	protected void layoutWidgets()
	{

		int row = 0;
		int top = 5;

		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());

		// tracking label
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets((top * 2), 0, 5, 0);
		m_panel.add(m_tracking_label, c);

		row++;

		// use existing war - radio button
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_use_existing, c);

		row++;

		// base url - label
		 c.weightx = 1;
		 c.gridx = 0;
		 c.gridy = row;
		 c.gridwidth = 1;
		 c.gridheight = 1;
		 c.anchor = GridBagConstraints.WEST;
		 c.weighty = 1.0;
		 c.fill = GridBagConstraints.HORIZONTAL;
		 // The left inset of 25 indents the URL row under the radio button.
		 c.insets = new Insets(5, 25, 5, 0);
		 m_panel.add(m_base_label, c);

		 // base url - field
		 c.weightx = 100;
		 c.gridx = 1;
		 c.gridy = row;
		 c.gridwidth = 1;
		 c.gridheight = 1;
		 c.anchor = GridBagConstraints.WEST;
		 c.weighty = 1.0;
		 c.fill = GridBagConstraints.HORIZONTAL;
		 c.insets = new Insets(5, 5, 5, 5);
		 m_panel.add(m_base_field, c);

		 // test button
		 c.weightx = 1;
		 c.gridx = 2;
		 c.gridy = row;
		 c.gridwidth = 1;
		 c.gridheight = 1;
		 c.anchor = GridBagConstraints.WEST;
		 c.weighty = 1.0;
		 c.fill = GridBagConstraints.HORIZONTAL;
		 c.insets = new Insets(5, 5, 5, 15);
		 m_panel.add(m_test_button, c);


		 row++;

		 // new war file - radio button
		 c.weightx = 1;
		 c.gridx = 0;
		 c.gridy = row;
		 c.gridwidth = 3;
		 c.gridheight = 1;
		 c.anchor = GridBagConstraints.WEST;
		 c.weighty = 1.0;
		 c.fill = GridBagConstraints.HORIZONTAL;
		 c.insets = new Insets(5, 0, 40, 0);
		 m_panel.add(m_new_war, c);
		 
		 // The Register as Service check box gets its own row only with a wizard, server mode 2
		 // and a Windows os.name.
		 if (m_wizard != null && (m_wizard.getServerConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE))
		 {
			 String os = System.getProperty("os.name");
		 	 if (os.indexOf("Windows") > -1)
		 	 {
				 row++; 
	
				 c.weightx = 1;
				 c.gridx = 0;
				 c.gridy = row;
				 c.gridwidth = 3;
				 c.gridheight = 1;
				 c.anchor = GridBagConstraints.WEST;
				 c.weighty = 1.0;
				 c.fill = GridBagConstraints.HORIZONTAL;
				 c.insets = new Insets(20, 0, 5, 0);
				 m_panel.add(m_service, c);
		 	 }
		 }

		 add(m_panel);
	}


	public void actionPerformed(ActionEvent e)
	{

		// This runs on every action, so toggling a radio button immediately enables or disables
		// the URL controls.
		setButtonStates();

		Object source = e.getSource();

		if (source == m_test_button) {
			// The network test runs synchronously on the event thread, so the busy cursor covers
			// it.
			StaticUtils.setBusy(this, true);
			testTrackingServlets(true);
			StaticUtils.setBusy(this, false);
		}
	}
	

	/***
	 * 
	 * This method verifies the connectivity of the servlet contexts and tells the user if the servlet can be
	 * contacted.
	 * 
	 ***/
	private boolean testTrackingServlets(boolean postResults)
	{
		String base = m_base_field.getText().trim();
		
		if (base == null || base.trim().length() == 0)
		{
			//	if we are doing a test and we have no settings, post out the error
			if (postResults)
				JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyValidCrumbURL.txt"), 
						m_props.getProperty("InvalidCrumbURL.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Make sure the URL string is correctly formed
		if (!base.endsWith("/")) base += "/";
		
		String redir = base + "redir";
		String crumb = base + "crumblet";
		
		try {

			if (crumb.trim().length() > 0) {

				// test to see if anything is out there., then if there is,
				// validate the crumb
				if (BulkEmailUtils.testURL(crumb)) {

					// Reject a crumb URL whose host is localhost.
					if (!validateCrumb(crumb))
						return false;

					// Only success notes depend on postResults. Failure dialogs below are always
					// shown.
					if (postResults)
						JOptionPane.showMessageDialog(this, m_props.getProperty("ValidCrumbURL.txt"), 
								m_props.getProperty("Note.txt"), JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyValidCrumbURL.txt"), 
							m_props.getProperty("InvalidCrumbURL.txt"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyValidCrumbURL.txt"), 
						m_props.getProperty("InvalidCrumbURL.txt"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		catch (Exception exception) {

			EmailServerClientUtils.postExceptionDialog(this, exception);
			return false;
		}

		// The tracker is tested only after the crumblet URL passed. True is returned only when
		// both pass.
		try {

			// The sem.testlink system property overrides the link used to probe the redirect
			// servlet.
			String link = System.getProperty("sem.testlink", "http://www.ralnoro.com");
			if (BulkEmailUtils.testTrackingServlet(redir, link))
			{
				// Reject a tracker URL whose host is localhost.
				if (!validateTracker(redir))
					return false;

				if (postResults)
					JOptionPane.showMessageDialog(this, m_props.getProperty("ValidTrackerURL.txt"), 
							m_props.getProperty("Note.txt"), JOptionPane.INFORMATION_MESSAGE);
				
				return true;
			}
			else
			{
				JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyValidTrackerURL.txt"), 
						m_props.getProperty("InvalidTrackerURL.txt"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		catch (Exception exception)
		{
			//	something blew up, tell the user
			EmailServerClientUtils.postExceptionDialog(this, exception);
			return false;
		}
	}
	
	
	/**
	 * This method validates the tracker address. If the host part of the URL is localhost,
	 * an error is shown and the address is rejected.
	 * 
	 * @param redir
	 * @return
	 */
	public boolean validateTracker(String redir)
	{

		// A null or blank URL leaves the host empty and is accepted. A malformed URL shows the
		// exception dialog and returns false.
		try 
		{
			String url1Host = "";
			String url1Text = redir;
			if (url1Text != null && url1Text.trim().length() > 0) {
				URL url1 = new URL(url1Text);
				url1Host = url1.getHost();
				url1Host = url1Host.toLowerCase();
			}
			// The host is lower-cased first, so "LOCALHOST" is rejected too. Only the name
			// localhost is matched.
			if (url1Host.equals("localhost")) {
				// no localhost
				JOptionPane.showMessageDialog(this, m_props.getProperty("NoLocalHost.txt"),
						EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}

	/**
	 * This method validates the crumb address. If the host part of the URL is localhost,
	 * an error is shown and the address is rejected.
	 * 
	 * @param crumb
	 */
	public boolean validateCrumb(String crumb)
	{
		try
		{
			String url2Host = "";
			String url2Text = crumb;
			if (url2Text != null && url2Text.trim().length() > 0) {
				URL url2 = new URL(url2Text);
				url2Host = url2.getHost();
				url2Host = url2Host.toLowerCase();
			}

			// Same rule as validateTracker: a blank URL is accepted, and localhost in any case is
			// rejected.
			if (url2Host.equals("localhost")) {
				// no localhost
				JOptionPane.showMessageDialog(this, m_props.getProperty("NoLocalHost.txt"),
						EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}


	/**
	 * This method tests for valid data in these servlet configurations
	 * 
	 */
	public boolean validateData()
	{
		//	The WAR files are only created when running from the wizard
		if (m_wizard != null)
		{
			String tit = m_props.getProperty("ProgressInitingTitle.txt");
			String msg = m_props.getProperty("ProgressInitingWizard.txt");

			ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);

			m_OpRequestUI.setMessagePreferredSize(new Dimension(300,50));
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);

			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			// The method name string and the single-element argument array must match
			// createWarFiles(ProgressDialog). If that method is renamed or its parameters change,
			// update them here too.
			m_OpRequestUI.exec(this, "createWarFiles", plist);
		}

		if (m_new_war.isSelected())
		{
			try {
				File appDir = BulkEmailUtils.getAppHome();
				String bessWar = BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "mid", "bess.war");
	
				// fail if does not exist
				FileInputStream stream = new FileInputStream (bessWar);
				stream.close ();

				//	Here we configure the War for servlet tracking with the new War class
				//					
				m_wizard.getNewConfig().getTrackingWarUpdater().validateAndParseWar(bessWar);
				m_wizard.getNewConfig().getServletConfig().setInZipName(bessWar);

				// findPreventDDL returns false when server.properties or the key is absent, so a
				// value is always written here.
				Boolean preventDDL = findPreventDDL();
				if (preventDDL != null)
					m_wizard.getNewConfig().getServletConfig().setPreventDDLValue(preventDDL.toString());

				return true;

			} catch (Exception e) {
				EmailServerClientUtils.postExceptionDialog(this, e);
				return false;
			}
		}
		else
		{
			// This runs with postResults false, so success notes are suppressed while failure
			// dialogs still appear. The user can then accept the URLs anyway.
			boolean valid = testTrackingServlets(false);
			
			if (valid == false)
			{
				Object[] options = new Object[2];
					  options[0]=new String(m_props.getProperty("Yes.txt"));
					  options[1]=new String(m_props.getProperty("No.txt"));

				String msg = m_props.getProperty("Config.TrackingError.txt");		

				int n = JOptionPane.showOptionDialog(this,
						msg, 
						EmailServerClientUtils.warningString(), 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE, 
						null, options, options[0]);

				// Closing the dialog without choosing returns CLOSED_OPTION, which is treated like
				// No.
				if (n == JOptionPane.YES_OPTION)
					return true;
				else
					return false;
			}
			else
				return true;
		}
	}


	/**
	 * Primary Purpose:  if exists, parse value out of the server.properties file
	 * The primary purpose of this method is to determine if the server.properties
	 * file exists, and if it does, to read the (boolean) value belonging to 
	 * the preventDDL property. 
	 * 
	 * @return value
	 * @throws Exception
	 */
	private Boolean findPreventDDL() throws Exception
	{
		Boolean preventDDL = null;

		try
		{
			// Go to the configuration directory.
			File m_config_dir = BulkEmailUtils.getConfigDir();

			// Go to the server.properties file
			File spf = new File(BulkEmailUtils.joinPath(m_config_dir.getAbsolutePath(), "server.properties"));

			// load into server Properties
			if ( spf.exists() )
			{
				FileInputStream inputStream = new FileInputStream(spf);

				Properties serverProperties = new Properties();

				try
				{
					serverProperties.load(inputStream);
				}
				finally
				{
					inputStream.close();
				}

				Enumeration emsp = serverProperties.keys();

				while ( emsp.hasMoreElements() )
				{
					String key = emsp.nextElement().toString();

					// The key is matched ignoring case. The first match in the properties'
					// unordered enumeration wins.
					if ( key.equalsIgnoreCase("preventDDL") ) 
					{
						String value = serverProperties.getProperty(key);
						// Only "true" in any case gives true. Any other value gives false.
						preventDDL = new Boolean(value);
						break;
					}
				}
			}
		} 
		catch (Exception exp)
		{
			// Read or parse errors are printed and swallowed, and the result then defaults to
			// false.
			exp.printStackTrace();
		}
		if ( preventDDL == null )
			preventDDL = new Boolean(false);

		return preventDDL;
	}

	/**
	 * This method stores the base valuses to the new config form (wizard) only
	 * 
	 */
	public void storeValues(NewConfigInfo newConfig)
	{
		String base = m_base_field.getText().trim();
		
		if (base != null && base.trim().length() != 0)
		{
			// Make sure the URL string is correctly formed
			if (!base.endsWith("/")) base += "/";
			
			String redir = base + "redir";
			String crumb = base + "crumblet";
			
			// Empty input clears both URLs to "" rather than leaving previous values in place.
			newConfig.setCrumbHref(crumb);
			newConfig.setTrackerHref(redir);
		}
		else
		{
			newConfig.setCrumbHref("");
			newConfig.setTrackerHref("");
		}
	}

	/**
	 * Validate the data and store the tracking URLs into the server config.
	 * 
	 * @return
	 */
	public boolean doOK()
	{
		// Nothing is stored into the server config unless validation passes.
		if (!validateData())
			return false;

		String base = m_base_field.getText().trim();
		
		if (base != null && base.trim().length() != 0)
		{
			// Make sure the URL string is correctly formed
			if (!base.endsWith("/")) base += "/";
			
			String redir = base + "redir";
			String crumb = base + "crumblet";
			
			m_config.setCrumbHREF(crumb);
			m_config.setTrackerHREF(redir);
		}
		else
		{
			m_config.setCrumbHREF("");
			m_config.setTrackerHREF("");
		}
		return true;
	}

	
	/***
	 * 
	 * Set the state of the buttons in this panel.
	 * 
	 */
	public void setButtonStates()
	{

		// The URL field, its label and the Test button are enabled only while the existing-WAR
		// option is selected.
		if (m_use_existing.isSelected()) {
			m_base_field.setEnabled(true);
			m_base_label.setEnabled(true);
			m_test_button.setEnabled(true);
		} else {
			m_base_field.setEnabled(false);
			m_base_label.setEnabled(false);
			m_test_button.setEnabled(false);
		}
	}


	/**
	 * setConfigDialogVariant.
	 * This method sets the visual variant of the screen. The config dialog variant hides the
	 * choice between an existing and a new WAR file.
	 * 
	 * @param isConfig
	 */
	public void setConfigDialogVariant(boolean isConfig)
	{
		// Hiding the radio buttons does not change the selection. The URL controls stay governed
		// by m_use_existing.
		if (isConfig)
		{
			m_tracking_label.setText(m_props.getProperty("TrackingDefaults2.txt"));
			m_new_war.setVisible(false);
			m_use_existing.setVisible(false);		
			
			if (m_wizard != null && (m_wizard.getServerConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE))
			{
				
			}
		}
		else
		{
			m_tracking_label.setText(m_props.getProperty("TrackingDefaults.txt"));
			m_new_war.setVisible(true);
			m_use_existing.setVisible(true);
		}
	}

	
	/**
	 * Figure out what the servlet configuration state is.
	 * 
	 * @return
	 */
	public String getConditionState()
	{
		// Besides reporting the state, this sets the wizard's configure-servlets flag to match the
		// selection.
		if (m_new_war.isSelected())
		{
			if (m_wizard != null)
				m_wizard.getNewConfig().setConfigureServlets(true);
			
			return "new";
		}

		if (m_wizard != null)
			m_wizard.getNewConfig().setConfigureServlets(false);
		
		return "existing";
	}
	
	
	public boolean registerService()
	{
		
 	 	String os = System.getProperty("os.name");
 	 	// On anything other than Windows this is false whatever the check box holds. The box is
 	 	// shown only on Windows with a wizard in server mode 2.
 	 	if (os.indexOf("Windows") > -1)
 	 	{
			return m_service.isSelected();
 	 	}

		return false;		
	}
	
	
	/**
	 * This method creates the bess.war and sdm.war files from their directories
	 * if they don't exist yet.
	 * 
	 * @param pdlg
	 */
	public void createWarFiles(ProgressDialog pdlg)
	{
		File appDir = BulkEmailUtils.getAppHome();
		String midDir = BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "mid");
		
		File trackingDir = new File(BulkEmailUtils.joinPath(midDir, "tracking"));
		File bessWarFile = new File(BulkEmailUtils.joinPath(midDir, "bess.war"));

		File webappDir = new File(BulkEmailUtils.joinPath(midDir, "webapp"));
		File sdmWarFile = new File(BulkEmailUtils.joinPath(midDir, "sdm.war"));

		//	If the bess.war doesn't exist, we're going to create it from the tracking directory
		//
		if (! bessWarFile.exists())
		{
			try {
				WarUpdater.createArchiveFile(trackingDir, bessWarFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//	If the sdm.war doesn't exist, we're going to create it from the webapp directory
		//
		if (! sdmWarFile.exists())
		{
			try {
				WarUpdater.createArchiveFile(webappDir, sdmWarFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
