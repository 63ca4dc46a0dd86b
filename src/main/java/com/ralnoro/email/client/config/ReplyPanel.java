/*
 * Form for bounce checking: a checkbox that turns on automatic checks, a spinner for the delay
 * between checks, and a button that opens the bounce manager's config dialog. The spinner works in
 * minutes and the server config in milliseconds, so values are divided by 60000 on load and
 * multiplied by 60000 on save. validateAccount tries a mail-store login with the bounce settings;
 * when it fails, the checkbox and delay controls are unchecked and disabled. Values go either into
 * a NewConfigInfo (storeValues) or straight into the server config (doOK).
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A class used to configure bounce/reply options
 *
 */
public class ReplyPanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;
	private JLabel m_bounce_label = new JLabel();
    private JCheckBox m_autocheck = new JCheckBox();
    private JLabel m_delay_label = new JLabel();
    private JSpinner m_delay = new JSpinner();
    private JPanel m_panel = new JPanel();
    /**
     * May be null; populate then falls back to defaults.
     */
    private BulkEmailServerConfig m_config = null;
    private Properties m_props = EmailServerClientUtils.getProperties();
    /**
     * Bounce account settings that validateAccount tests; replaced after the config dialog closes.
     */
    private BulkEmailBounceConfig m_bounce_config;
    private JButton m_configure_button;
    /**
     * A null server makes the configure button edit a local ReplyMgrConfigImpl instead.
     */
    private BulkEmailServer m_server = null;
    
    public ReplyPanel(BulkEmailServer server, BulkEmailServerConfig config, BulkEmailBounceConfig bconfig)
    {
        m_config = config;
        m_server = server;
        initialize();
        layoutWidgets();
        // m_bounce_config must be set before populate, because populate can call validateAccount,
        // which reads it.
        m_bounce_config = bconfig;
        populate();
    }

    protected void initialize()
    {
        m_panel.setPreferredSize(new Dimension(500, 200));
        m_bounce_label.setText(m_props.getProperty("BounceOptions.txt"));
        m_delay_label.setText(m_props.getProperty("BounceDelay.txt"));
        m_autocheck.setText(m_props.getProperty("AutocheckBounce.txt"));
        // One listener serves both the checkbox and the button; actionPerformed tells them apart
        // by event source.
        m_autocheck.addActionListener(this);
        m_configure_button = new JButton(m_props.getProperty("Config.ConfigureBounceManager.txt"));
        m_configure_button.addActionListener(this);
    }

    private void populate()
    {
        if (m_config != null)
        {
            if (m_config.getBounceAutoCheck())
            {
                m_autocheck.setSelected(true);
            }
            else
            {
                m_autocheck.setSelected(false);
            }
            // Milliseconds become minutes, for example 600000 to 10, with a range of 1 to 120 in
            // steps of 1. SpinnerNumberModel rejects a starting value outside its bounds, so the
            // stored delay must convert to 1 to 120 minutes.
            SpinnerNumberModel autocheckModel = new SpinnerNumberModel(new Integer((int) (m_config.getBounceAutoCheckDelay()/60000L)),
                                                   new Integer(1), new Integer(120), new Integer(1));
            m_delay.setModel(autocheckModel);
            // The delay controls are greyed out while automatic checking is off.
            if (!m_autocheck.isSelected())
            {
                m_delay.setEnabled(false);
                m_delay_label.setEnabled(false);
            }
        }
        else
        {
            // With no config, the defaults are checking on every 10 minutes.
            m_autocheck.setSelected(true);
            SpinnerNumberModel autocheckModel = new SpinnerNumberModel(new Integer(10),
                                                   new Integer(1), new Integer(120), new Integer(1));
            m_delay.setModel(autocheckModel);
        }
        // The account is tested only when checking is on; if the test fails, validateAccount turns
        // it off.
        if (m_autocheck.isSelected())
        {
        	validateAccount();
        }
    }
    protected void layoutWidgets()
    {
        // row moves down one grid line for each control; the label and checkbox span both columns,
        // and the delay label (indented 25) and spinner share a line.
        int row = 0;
        int heavy = 10;
        
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        /////////////
        // Add Bounce label
        /////////////
        c.weightx = heavy;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 5, 0, 5);
        m_panel.add(m_bounce_label, c);

        /////////////
        // Add autocheck for bounces
        /////////////
        row++;
        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 5, 0, 5);
        m_panel.add(m_autocheck, c);
        
        /////////////
        // Add autocheck label
        /////////////
        row++;
        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 25, 0, 5);
        m_panel.add(m_delay_label, c);

        /////////////
        // Add autocheck
        /////////////
        c.weightx = heavy;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 5, 0, 5);
        m_panel.add(m_delay, c);

        // Lastly, add a button to set up bounce account info
        row++;
        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        // NONE keeps the button at its natural width instead of stretching it across the cell.
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 5, 0, 5);
        m_panel.add(m_configure_button, c);
        add(m_panel);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == m_autocheck)
        {
            // The delay controls follow the checkbox each time it is toggled.
            if (m_autocheck.isSelected())
            {
                m_delay.setEnabled(true);
                m_delay_label.setEnabled(true);
            }
            else
            {
                m_delay.setEnabled(false);
                m_delay_label.setEnabled(false);
            }
        }
        if (source == m_configure_button)
        {
            com.ralnoro.email.bouncemgr.config.ConfigDialog cd = null;
            // Bring up the reply message config dialog
            if (m_server != null)
            {
            	// Configure through the connected server
                cd = new com.ralnoro.email.bouncemgr.config.ConfigDialog(EmailServerClientUtils.getParentDialog(this), m_server, null);
            }
            else
            {
            	// No server, configure a local bounce config
            	BulkEmailBounceConfig bconfig = null;
            	try
            	{
            	    bconfig = new ReplyMgrConfigImpl();
            	}
            	catch (Exception ee)
            	{
					JOptionPane.showMessageDialog(this, ee.getMessage(), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE );               
					return;
            	}
            	cd = new com.ralnoro.email.bouncemgr.config.ConfigDialog(EmailServerClientUtils.getParentDialog(this), bconfig, null);
            }
            if (cd != null)
            {
                // Once the dialog has been shown, the bounce settings are fetched again so that
                // the account test below uses any edits.
                cd.show();
                // Get the new values of the bounce infomation just in case customer has updated it
                try
                {
                    if (m_server != null)
                    {
                        m_bounce_config = m_server.getBounceConfigObject();
                    }
                    else
                    {
                        m_bounce_config = new ReplyMgrConfigImpl();
                    }
                }
                catch (Exception eee)
                {
                    JOptionPane.showMessageDialog(this, eee.getMessage(), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE );               
                    return;
                }
            	validateAccount();
            }
        }
    }

    /**
     * Always true: nothing on this panel needs checking.
     */
    public boolean validateData()
    {
        return true;
    }

    public void storeValues(NewConfigInfo newConfig)
    {
        newConfig.setAutocheckBounces(m_autocheck.isSelected());
        // Minutes become milliseconds: a spinner value of 10 is stored as 600000.
        newConfig.setBounceDelay(Integer.valueOf(m_delay.getValue().toString()).intValue() * 60000);
    }

    /**
     * Writes directly into the server config, so m_config must be non-null here.
     */
    public void doOK()
    {
        // set the bounce auto check
        m_config.setBounceAutoCheck(m_autocheck.isSelected());
        m_config.setBounceAutoCheckDelay(Integer.valueOf(m_delay.getValue().toString()).intValue() * 60000);
    }
    
    /**
     * Opens and closes a store connection with the bounce account settings. Success enables the
     * autocheck checkbox, and the delay controls follow its state. Any failure, including a null
     * bounce config, unchecks and disables them.
     */
    public void validateAccount()
    {
        try
        {
            Store m_store = null;

            // Try to connect to account and see if it is valid
            Properties props = new Properties();
            Session session = Session.getInstance(props, null);
            // The store type comes from the bounce config's protocol; a port of -1 uses the
            // connect overload without a port, so the protocol's default port applies.
            m_store = session.getStore(m_bounce_config.getEmailProtocol());
            if (m_bounce_config.getEmailPort() == -1)
            {
                m_store.connect(m_bounce_config.getEmailServer(), m_bounce_config.getEmailUser(), m_bounce_config.getEmailPassword());
            }
            else
            {
            	m_store.connect(m_bounce_config.getEmailServer(), m_bounce_config.getEmailPort(), m_bounce_config.getEmailUser(), m_bounce_config.getEmailPassword());
            }
            // The connection is closed at once; only whether connect succeeded matters.
            m_store.close();
            // successfully processed
            m_autocheck.setEnabled(true);
            // On success the checkbox becomes enabled, and the delay controls follow its current
            // state rather than being forced on.
            m_delay.setEnabled(m_autocheck.isSelected());
            m_delay_label.setEnabled(m_autocheck.isSelected());
        }
        catch (Exception e) {
		    m_autocheck.setSelected(false);
        	m_autocheck.setEnabled(false);
        	m_delay.setEnabled(false);
        	m_delay_label.setEnabled(false);
		} catch (NoClassDefFoundError error)
        {
			// The mail classes are not available, so disable the bounce options
		    m_autocheck.setSelected(false);
		    m_autocheck.setEnabled(false);
        	m_delay.setEnabled(false);
        	m_delay_label.setEnabled(false);
		}
    }
}
