/*
 * Wizard tab where the user picks the WAR file to configure, prefilled with the last chosen path
 * or a default under the bulkemail.home system property. The constructor loads display text, the
 * configuration info and the saved preferences before initialize builds the widgets and
 * layoutWidgets places them. validateData checks that the path is given and exists, has the
 * wizard's WAR updater validate and parse it, then stores its absolute path and a PreventDDL value
 * in the configuration info. Only when all of that succeeds is the path saved as the last source.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class WarSelectionPanel extends WAPropertyTab implements ActionListener
{
    private static final long serialVersionUID = 1L;
    private static final String PREVENT_DDL = "PreventDDL";
    private WAPanel m_panel;
  	private JLabel m_header;
  	private JSeparator m_separator;
  	private JLabel m_warLabel;
  	private JTextField war_entry;
  	private JButton browse_button;
  	private Properties m_props;
  	private ServletConfigurationWizard m_wizard;
  	private ServletWizardPreferences m_prefs;
    private ConfigurationInfo m_info;

  	public WarSelectionPanel(ServletConfigurationWizard wizard)
  	{
  		m_wizard = wizard;
  		m_props = ServletUtils.getProperties();
  		m_info = wizard.getServletConfigurationInfo();
  		m_prefs = ServletConfigurationWizard.getWizardPreferences();
  		m_props = ServletUtils.getProperties();
  		// initialize must run before layoutWidgets, which adds the widgets it creates; both depend
  		// on m_props and m_prefs being set above.
  		initialize();
  		layoutWidgets();
  	}

  	protected void initialize()
  	{
  		m_panel = new WAPanel();
  		m_header = new JLabel(m_props.getProperty("SourceHeader.txt"));
  		m_header.setPreferredSize(new Dimension(500, 70));  		m_separator = new JSeparator();
  		m_warLabel = new JLabel(m_props.getProperty("WarSource.txt"));
  		war_entry = new JTextField(40);
  		browse_button = new JButton(m_props.getProperty("Browse.txt"));
  		// With no saved source the field gets bulkemail.home joined with "mid" and "bess.war",
  		// using a fixed install path when that system property is unset.
  		browse_button.addActionListener(this);  		if (m_prefs.getLastWarSource().equals(""))
  		{
          String bulkhome = System.getProperty("bulkemail.home", "C:\\Program Files\\SAS\\SASDigitalMarketingClient\\5.3");
          EmailServerClientUtils.getAppHome();
          war_entry.setText(EmailServerClientUtils.joinPath(bulkhome,"mid", "bess.war"));
  		}
  		else
  		{
  			war_entry.setText(m_prefs.getLastWarSource());
  		}
  		// Selecting the whole path lets the user's first keystroke replace the default instead of
  		// appending to it.
  		if (war_entry.getText() != null)
	  	{
	  		war_entry.setSelectionStart(0);
	  		war_entry.setSelectionEnd(war_entry.getText().length());
	  	} 	}

  	protected void layoutWidgets()
  	{
  		// One constraints object is reused for every widget, so a field not reset below, such as
  		// weightx of 1.0, carries over. Rows run header, separator, label, then the entry in
  		// column 1 beside the browse button in column 2, leaving column 0 of that row empty.
  		GridBagConstraints c = new GridBagConstraints();
  		m_panel.setLayout(new GridBagLayout());

    	// Region For SourceHeader.txt
    	c.weightx = 1.0;
    	c.gridx = 0;
    	c.gridy = 0;
    	c.gridwidth = 3;
    	c.gridheight = 1;
    	c.anchor = c.WEST;
    	c.weighty = 1.0;
    	c.fill = c.NONE;
    	c.insets = new Insets(5, 0, 5, 0);
    	m_panel.add(m_header, c);

    	// Region For Separator
    	c.gridx = 0;
    	c.gridy = 1;
    	c.gridwidth = 3;
    	c.gridheight = 1;
    	c.anchor = c.WEST;
    	c.weighty = 1.0;
    	c.fill = c.HORIZONTAL;
    	c.insets = new Insets(5, 0, 5, 0);
    	m_panel.add(m_separator, c);

    	// Region For Label
    	c.gridx = 0;
    	c.gridy = 2;
    	c.gridwidth = 3;
    	c.gridheight = 1;
    	c.anchor = c.WEST;
    	c.weighty = 1.0;
    	c.fill = c.VERTICAL;
    	c.insets = new Insets(25, 0, 5, 0);
    	m_panel.add(m_warLabel, c);

    	// Region For war_entry for War Source
    	c.gridx = 1;
    	c.gridy = 3;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.anchor = c.WEST;
    	c.weighty = 1.0;
    	c.fill = c.HORIZONTAL;
    	c.insets = new Insets(5, 5, 5, 0);
    	m_panel.add(war_entry, c);

    	// Region For browse_button for War Source
    	c.gridx = 2;
    	c.gridy = 3;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.anchor = c.EAST;
    	c.weighty = 1.0;
    	c.fill = c.VERTICAL;
    	c.insets = new Insets(5, 5, 5, 0);
    	m_panel.add(browse_button, c);

    	add(m_panel);
  	}

  	/*
  	 * onNext
  	 * @see com.ralnoro.workspace.WAPropertyTab#onNext()
  	 */
  	public void onNext()
  	{
  		m_wizard.fireConfigChangedListener("WarSelection");
  	}

    public void actionPerformed(ActionEvent e)
    {
      Object obj = e.getSource();

      if(obj == browse_button)
      {
          int returnVal = 0;
          String uFile=null;
          JFileChooser chooser = new ClientFileChooser(this);
          // On cancel or error uFile stays null and the text field keeps its current value.
          returnVal = chooser.showOpenDialog(m_wizard);
          if(returnVal == JFileChooser.APPROVE_OPTION) {
           File file = chooser.getSelectedFile();
           uFile = file.getPath();
          }

          if( (uFile!=null) && (obj==browse_button) ) { war_entry.setText(uFile); }
      }
    }

    /**
     * Validate a war file prior to moving to the next screen
     * @return boolean true if validation succeeds
     */
    public boolean validateData()
    {
    	File f = null;
    	// A blank entry or a missing file each shows a message from the property table and keeps
    	// the user on this tab by returning false.
    	if (war_entry.getText().trim().length() == 0)
    	{
    		javax.swing.JOptionPane.showMessageDialog(this,
    			m_props.getProperty("SpecWar.txt"),
    			m_props.getProperty("WarReq.txt"),
    			javax.swing.JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	if (war_entry.getText().trim().length() > 0)
    	{
    		f = new File(war_entry.getText().trim());
    		if (!f.exists())
    		{
	    		javax.swing.JOptionPane.showMessageDialog(this,
	    			m_props.getProperty("MustExist.txt"),
	    			m_props.getProperty("NotExist.txt"),
	    			javax.swing.JOptionPane.ERROR_MESSAGE);
	    		return false;
    		}
    	}
    	try
    	{
    		// If parsing throws, its message is shown, validation fails and the path is not stored
    		// in the configuration info.
    		m_wizard.getServletWarUpdater().validateAndParseWar(f.getAbsolutePath());
    		m_info.setInZipName(f.getAbsolutePath());
            Boolean preventDDL = findPreventDDL();
            if (preventDDL != null)
            {
                m_info.setPreventDDLValue(preventDDL.toString());
            }
    	}
    	catch(Exception ee)
    	{
    		javax.swing.JOptionPane.showMessageDialog(this,
    			ee.getMessage(),
    			m_props.getProperty("Error.txt"),
    			javax.swing.JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	// The untrimmed field text is remembered, while the configuration info above got the
    	// trimmed file's absolute path.
    	m_prefs.setLastWarSource(war_entry.getText());
      return true;
    }

    /**
     * Looks for PreventDDL first as a server property, reached only when the wizard's parent is a
     * BulkEmailMonitor, then as a key in server.properties in the config directory, and otherwise
     * gives false, so the result is never null. An error in either lookup is printed and the next
     * source is tried.
     */
    private Boolean findPreventDDL() throws Exception
    {
        Boolean preventDDL = null;
        try
        {
            Container container = m_wizard.getParent();
            if (container instanceof BulkEmailMonitor)
            {
                BulkEmailMonitor monitor = (BulkEmailMonitor) container;
                BulkEmailServer server = monitor.getServerInterface();
                String preventDDLProperty = server.getServerProperty(PREVENT_DDL, null);
                if (preventDDLProperty != null)
                {
                    // new Boolean of a string is true only for "true" in any case; values such as
                    // "yes" or "1" give false.
                    preventDDL = new Boolean(preventDDLProperty.trim());
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        if (preventDDL == null)
        {
            try
            {
                File m_config_dir = BulkEmailUtils.getConfigDir();
                File spf = new File(BulkEmailUtils.joinPath(m_config_dir.getAbsolutePath(), "server.properties"));
                if (spf.exists())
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
                    Enumeration<?> emsp = serverProperties.keys();
                    while (emsp.hasMoreElements())
                    {
                        String key = emsp.nextElement().toString();
                        // Properties lookups are case-sensitive, so the keys are scanned to accept
                        // spellings such as "preventddl"; the first match ends the scan.
                        if (key.equalsIgnoreCase(PREVENT_DDL))
                        {
                            String value = serverProperties.getProperty(key);
                            preventDDL = new Boolean(value);
                            break;
                        }
                    }
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
        }
        if (preventDDL == null)
        {
            preventDDL = new Boolean(false);
        }
        return preventDDL;
    }

    public String getHelpTopic()
  	{
  		return this.getClass().getName();
  	}

}
