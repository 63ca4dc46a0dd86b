/*
 * A Swing panel that edits an RSS feed definition's cloud settings: domain, port, path, register
 * procedure and protocol. The constructor loads display strings from the client properties, builds
 * the layout, and then copies the feed's current values into the text fields. verifyValid checks
 * the entered text and reports problems in dialogs. doOK writes the fields back into the same feed
 * object the caller passed in and sends it to the server. doOK does no range check of its own, so
 * out-of-range ports are rejected only by verifyValid.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class CloudTab extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used only by doOK to push the edited feed. A null server makes that call throw, which doOK
	 * reports in a dialog before returning false.
	 */
	private BulkEmailServer m_server = null;
	/**
	 * This is the caller's own feed object, not a copy. populateComponents reads it, and doOK
	 * changes it in place.
	 */
	private RssFeedDefinition m_feed = null;
	
	private JLabel cloudDomainLabel = null;
	private JTextField cloudDomainEntry = null;
	
	private JLabel cloudPortLabel = null;
	private JTextField cloudPortEntry = null;
	
	private JLabel cloudPathLabel = null;
	private JTextField cloudPathEntry = null;
	
	private JLabel cloudRegisterProcedureLabel = null;
	private JTextField cloudRegisterProcedureEntry = null;
	
	private JLabel cloudProtocolLabel = null;
	private JTextField cloudProtocolEntry = null;

	// properties
	private Properties m_props = null;
	
	/**
	 * The order here matters: m_props must be loaded before initComponents reads label text from
	 * it, and initComponents must create the fields before populateComponents fills them. A null
	 * feed makes populateComponents throw, and that exception is shown in a dialog.
	 */
	public CloudTab(BulkEmailServer server, RssFeedDefinition feed)
	{
		m_server = server;
		m_feed = feed;
		if (m_server != null)
		{
		}
		
		if (m_feed != null)
		{
		}

		m_props = EmailServerClientUtils.getProperties();
		initComponents();
		populateComponents();
	}

	/**
	 * Builds a titled, etched inner panel laid out as a two-column grid, one row per setting: the
	 * label goes in column 0 and its field spans columns 1 and 2. Any exception is only printed,
	 * which could leave later fields null for populateComponents and verifyValid.
	 */
	private void initComponents()
	{
		try
		{
			GridBagConstraints gbc = new GridBagConstraints();
		    
		    // header
			JLabel cloudHeader = new JLabel(m_props.getProperty("CloudHeader.txt"));
			JPanel cloudPanel = new JPanel();
			
			cloudPanel.setLayout(new GridBagLayout());

			this.setLayout(new GridBagLayout());
			Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
			Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Cloud.txt"));
			cloudPanel.setBorder(modeBorder);

			cloudDomainLabel = new JLabel(m_props.getProperty("Domain.txt"));
			// The 35-column width sets the domain field's preferred width. The other fields fill
			// horizontally to match it, because they share its grid columns.
			cloudDomainEntry = new JTextField(35);

			cloudPortLabel = new JLabel(m_props.getProperty("Port.txt"));
			cloudPortEntry = new JTextField();
			
			cloudPathLabel = new JLabel(m_props.getProperty("Path.txt"));
			cloudPathEntry = new JTextField();
			
			cloudRegisterProcedureLabel = new JLabel(m_props.getProperty("RegisterProcedure.txt"));
			cloudRegisterProcedureEntry = new JTextField();
			
			cloudProtocolLabel = new JLabel(m_props.getProperty("Protocol.txt"));
			cloudProtocolEntry = new JTextField();
			
		    // layout everything
		    int row = 0;

		    // cloudDomain
		    gbc.fill = GridBagConstraints.NONE;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    gbc.anchor = GridBagConstraints.NORTHWEST;
		    cloudPanel.add(cloudDomainLabel, gbc);

		    // Horizontal fill lets each field stretch across the two columns it spans. Labels keep
		    // NONE so that they stay at their natural size.
		    gbc.fill = GridBagConstraints.HORIZONTAL;
		    gbc.gridwidth = 2;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 1;
		    gbc.gridy = row;
		    cloudPanel.add(cloudDomainEntry, gbc);
		    row++;
		    
		    // cloudPort
		    gbc.fill = GridBagConstraints.NONE;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    cloudPanel.add(cloudPortLabel, gbc);

		    gbc.fill = GridBagConstraints.HORIZONTAL;
		    gbc.gridwidth = 2;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 1;
		    gbc.gridy = row;
		    cloudPanel.add(cloudPortEntry, gbc);
		    row++;
		    
		    // cloudPath
		    gbc.fill = GridBagConstraints.NONE;
		    gbc.anchor = GridBagConstraints.NORTHWEST;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    cloudPanel.add(cloudPathLabel, gbc);

		    gbc.fill = GridBagConstraints.HORIZONTAL;
		    gbc.gridwidth = 2;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 1;
		    gbc.gridy = row;
		    cloudPanel.add(cloudPathEntry, gbc);
		    row++;
		    
		    // cloudRegisterProcedure
		    gbc.fill = GridBagConstraints.NONE;
		    gbc.anchor = GridBagConstraints.NORTHWEST;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    cloudPanel.add(cloudRegisterProcedureLabel, gbc);

		    gbc.fill = GridBagConstraints.HORIZONTAL;
		    gbc.gridwidth = 2;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 1;
		    gbc.gridy = row;
		    cloudPanel.add(cloudRegisterProcedureEntry, gbc);
		    row++;
		    
		    // cloudProtocol
		    gbc.fill = GridBagConstraints.NONE;
		    gbc.anchor = GridBagConstraints.NORTHWEST;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    cloudPanel.add(cloudProtocolLabel, gbc);

		    gbc.fill = GridBagConstraints.HORIZONTAL;
		    gbc.gridwidth = 2;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(5, 5, 5, 5);
		    gbc.gridx = 1;
		    gbc.gridy = row;
		    cloudPanel.add(cloudProtocolEntry, gbc);

		    // now add the panel to the main panel
		    final int inset = 15;
		    // Row numbering restarts because this panel has its own grid: the header goes in row 0
		    // and the bordered settings panel in row 1.
		    row = 0;
		    gbc.fill = GridBagConstraints.HORIZONTAL;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(inset, inset, inset, inset);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    gbc.weightx = 1;
		    gbc.weighty = 1;
		    gbc.anchor = GridBagConstraints.NORTHWEST;
		    this.add(cloudHeader, gbc);
			
		    row++;
		    gbc.fill = GridBagConstraints.BOTH;
		    gbc.gridwidth = 1;
		    gbc.gridheight = 1;
		    gbc.insets = new Insets(inset, inset, inset, inset);
		    gbc.gridx = 0;
		    gbc.gridy = row;
		    // The header's weights are 1 and this panel's are 100, so extra space is split 1:100.
		    // For example, 101 spare pixels give 1 to the header row and 100 to the settings
		    // panel.
		    gbc.weightx = 100;
		    gbc.weighty = 100;
		    this.add(cloudPanel, gbc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A port of -1 marks "unset" and leaves the field blank, so a port of 8080 shows as "8080" but
	 * -1 shows nothing. String values are written as returned by the feed.
	 */
	private void populateComponents()
	{
		try
		{
			String cloudDomain = m_feed.getCloudDomain();
			cloudDomainEntry.setText(cloudDomain);
			
			int port = m_feed.getCloudPort();
			if (port != -1)
			{
				Integer portObj = new Integer(port);
				cloudPortEntry.setText(portObj.toString());
			}
			
			String procName = m_feed.getCloudRegisterProcedure();
			cloudRegisterProcedureEntry.setText(procName);
			
			String path = m_feed.getCloudPath();
			cloudPathEntry.setText(path);
			
			String protocol = m_feed.getCloudProtocol();
			cloudProtocolEntry.setText(protocol);
		}
		catch (Exception e)
		{		
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	
	/**
	 * Accepts the case where every field is blank, meaning no cloud settings. Rejects a partly
	 * filled form with the BadCloud message. Otherwise requires the port to be an integer from 1
	 * to 65535.
	 */
	public boolean verifyValid()
	{
		String domain = cloudDomainEntry.getText();
		String port = cloudPortEntry.getText();
		String path = cloudPathEntry.getText();
		String prot = cloudProtocolEntry.getText();
		String proc = cloudRegisterProcedureEntry.getText();
		
		if ((domain == null || domain.trim().length() <= 0) && (port == null || port.trim().length() <= 0) && (path == null || path.trim().length() <= 0) && (prot == null || prot.trim().length() <= 0) && (proc == null || proc.trim().length() <= 0))
		{
			return true;
		}

		// Reached only when at least one field has text, so any single blank field now counts as
		// an incomplete configuration.
		if ((domain == null || domain.trim().length() == 0) || (port == null || port.trim().length() == 0) || (path == null || path.trim().length() == 0) || (prot == null || prot.trim().length() == 0) || (proc == null || proc.trim().length() == 0))
		{
			JOptionPane.showMessageDialog(this, m_props.getProperty("BadCloud.txt"),  m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// check port
		try
		{
			if (port.trim().length() == 0)
				return true;
			// Non-numeric text such as "abc" throws NumberFormatException, and the catch below
			// reports it as a bad port.
			int num = Integer.parseInt(port.trim());
			// For example, "0" and "70000" fall outside the valid TCP port range and get the
			// BadPort dialog, while "443" passes.
			if (num < 1 || num > 65535)
			{
				JOptionPane.showMessageDialog(this, m_props.getProperty("BadPort.txt"),  m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		catch (Exception e)
		{					
			JOptionPane.showMessageDialog(this, m_props.getProperty("BadPort.txt"),  m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

	
	/**
	 * Returns true only when the server accepts the update. Every failure shows an exception
	 * dialog and returns false.
	 */
	public boolean doOK()
	{
		try
		{
			m_feed.setCloudDomain(cloudDomainEntry.getText());
			// An empty or blank port is stored as -1, the unset marker populateComponents checks;
			// other text is trimmed and parsed, and a parse failure reaches the outer catch.
			if (cloudPortEntry.getText().trim().length() > 0)
				m_feed.setCloudPort(Integer.parseInt(cloudPortEntry.getText().trim()));
			else
				m_feed.setCloudPort(-1);
			
			// Path, protocol and procedure are stored untrimmed, exactly as typed, even though
			// verifyValid judged them by their trimmed length.
			m_feed.setCloudPath(cloudPathEntry.getText());
			m_feed.setCloudProtocol(cloudProtocolEntry.getText());
			m_feed.setCloudRegisterProcedure(cloudRegisterProcedureEntry.getText());
			
			try
			{
				// The feed has already been changed by this point, so a server failure leaves the
				// local object holding the new values while the server keeps the old ones.
				m_server.updateRssFeedDefinition(m_feed);
				return true;
			}
			catch (Exception e)
			{
				EmailServerClientUtils.postExceptionDialog(this, e); 
				return false;
			}
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e); 
			return false;
		}
	}
}
