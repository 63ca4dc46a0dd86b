/*
 * Builds and runs the configuration dialog for a bulk email server. The constructor fetches the
 * server's config object from the remote server, and also the bounce config when the server runs
 * as controller. It then builds a TabberTree of settings panels above a button row. OK and Apply
 * validate through the tabber and, if that passes, save the same m_config instance the tabber was
 * given. Saving goes back through the monitor's server interface, or is written locally when there
 * is none. Cancel and Escape close the dialog without saving, and Help opens a help topic chosen
 * from the selected node's panel class.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ConfigImpl;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ConfigDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private TabberTree	tabber		= null;
	private BulkEmailMonitor 	m_monitor;
	private JButton		okBtn		= null;
	private JButton		cancelBtn	= null;
	private JButton		helpBtn		= null;
	private JButton		applyBtn	= null;
	/**
	 * Text resource bundle from which the Apply label and the window title are looked up by key.
	 */
	Properties		m_props		= EmailServerClientUtils.getProperties();
	BulkEmailServerConfig   m_config = null;
	BulkEmailBounceConfig   m_bounce_config = null;
	BulkEmailServer         m_server = null;

	/**
	 * ConfigDialog constructor
	 * 
	 * @param parent
	 * @param server
	 * @throws Exception 
	 */
	public ConfigDialog (BulkEmailMonitor parent, BulkEmailServer server) throws Exception
	{
		super(parent);
		m_monitor = parent;
		m_server = server;
		
		// get config from server
		try {
			// Any failure here is rethrown, so no dialog is built without a config object.
			m_config = server.getConfigObject();
			// Outside controller mode the bounce config stays null here; initWindow assigns it
			// again anyway.
			if (m_config.getServerMode() == BulkEmailConstants.SERVER_CONTROLLER)
				m_bounce_config = server.getBounceConfigObject();
		} catch (Exception e) {
			throw e;
		}
		
		setResizable(false);
		initWindow();
	}

	// build the window...
	private void initWindow ()
	{
		EmailServerClientUtils.setLookAndFeel(this);

		// button panel at bottom of window
		JPanel buttonPanel = new JPanel();
		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());
		helpBtn = new JButton(EmailServerClientUtils.helpString());
		applyBtn = new JButton(m_props.getProperty("Apply.txt"));

		// Equalize the width of buttons, as all buttons must be made the same
		// width as the widest one...
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		Dimension help_dim = helpBtn.getPreferredSize();

		// The widest of OK, Cancel and Help wins, taking its whole preferred size, height
		// included. For example, widths of 60, 80 and 70 give all three Cancel's size. Apply is
		// left out of this sizing.
		Dimension biggest_dim = ok_dim;
		if (cancel_dim.getWidth() > biggest_dim.getWidth())
		{
			biggest_dim = cancel_dim;
		}
		if (help_dim.getWidth() > biggest_dim.getWidth())
		{
			biggest_dim = help_dim;
		}
		cancelBtn.setPreferredSize(biggest_dim);
		helpBtn.setPreferredSize(biggest_dim);
		okBtn.setPreferredSize(biggest_dim);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		// Boolean.getBoolean reads a system property, so Apply is shown only when config.apply is
		// set to "true". Its listener is still attached below either way.
		if (Boolean.getBoolean("config.apply")) {
			buttonPanel.add(applyBtn);
		}
		buttonPanel.add(helpBtn);

		// listen for actions
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		applyBtn.addActionListener(this);
		helpBtn.addActionListener(this);
		
		
		// This replaces any bounce config fetched in the constructor, whatever the server mode.
		// With no server interface, a ReplyMgrConfigImpl with defaults is used. A failure is
		// ignored and leaves the previous value in place.
		try {
			if (m_monitor.getServerInterface() != null)
				m_bounce_config = m_monitor.getServerInterface().getBounceConfigObject();
			else
				m_bounce_config = new ReplyMgrConfigImpl();  // load defaults
		} catch (Exception e) {}
		
		// create tabber widget
		tabber = new TabberTree(m_server, m_config, m_bounce_config);

		// install everything...
		Container contentPane = getContentPane();
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		setWindowTitle();

		Dimension dim = getPreferredSize();
		// Pads the packed size by 10 percent so the panels are not cramped; 400x300 becomes
		// 440x330.
		dim.setSize(dim.width * 1.10, dim.height * 1.10);
		setSize(dim);
		setLocationRelativeTo(m_monitor);

		// add keyboard listeners
		addKeyListeners (this, new cKeyHandler());

		// Pressing Enter anywhere in the dialog triggers OK.
		this.getRootPane().setDefaultButton(okBtn);
	}





	private void setWindowTitle ()
	{
		try
		{
			setTitle(m_props.getProperty("BulkEmailConfigTitle.txt"));
		}
		catch (Exception e)
		{}
	}

	/**
	 * Handle button presses.
	 * 
	 * @param e
	 *           object describing what was pressed
	 */
	public void actionPerformed (ActionEvent e)
	{
		Object source = e.getSource();
		if (source == okBtn)
		{
			doOK(true);
		}
		else if (source == applyBtn)
		{
			// The properties table and group list are refreshed even when doOK found invalid input
			// or failed to save.
			doOK(false);
			tabber.propertiesTab.getTable().refresh();
			tabber.propertiesTab.refreshGroupList();
		}
		else if (source == cancelBtn)
		{
			// shut down the dialog
			setVisible(false);
			dispose();
		}

		// Help is tested on its own rather than as another else branch, with the same effect since
		// a source matches only one button.
		if (source == helpBtn)
		{
			onHelp();
		}
	}

	/**
	 * Closes the dialog on Escape from any component it was attached to; other keys are ignored.
	 */
	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed (KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode)
			{
			case KeyEvent.VK_ESCAPE:
				// shut down the dialog
				setVisible(false);
				dispose();
				break;
			}
		}
	}

	/**
	 * Recurses into nested containers so every descendant, not just direct children, gets the
	 * handler.
	 */
	protected void addKeyListeners (Container container, cKeyHandler keyHandler)
	{
		Component aComps[] = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) (aComps[iComp]), keyHandler);
		}
	}

	/**
	 * Handle user wanting to access help.
	 */
	private void onHelp ()
	{

		try
		{
			// With no tree selection, getSelectionPath returns null; the resulting exception goes
			// to the exception dialog below.
			TabberTreeNode node = (TabberTreeNode) tabber.getTree().getSelectionPath().getLastPathComponent();
			// Class.toString gives the form "class package.Name", so matching is done by suffix.
			// The first match in the chain below wins, and an unmatched class leaves the context
			// empty.
			String tabClass = node.getPanel().getClass().toString();

			if (Boolean.getBoolean("sem.debug"))
			{
				System.out.println("in ConfigDialog.onHelp, tabClass is: " + tabClass);
			}
			String context = new String("");
			if (tabClass.endsWith("DynamicPanel"))
			{
				context = "bes_configdynamic1";
			}
			else if (tabClass.endsWith("JMSConfigPanel"))
			{
				context = "bes_configjms1";
			}
			else if (tabClass.endsWith("LoggingPanel"))
			{
				context = "bes_configauditlog1";
			}
			else if (tabClass.endsWith("PropertiesPanel"))
			{
				context = "bes_configserverprop1";
			}
			else if (tabClass.endsWith("ReplyPanel"))
			{
				context = "bes_configreplies1";
			}
			else if (tabClass.endsWith("SchedulingPanel"))
			{
				context = "bes_configscheduler1";
			}
			else if (tabClass.endsWith("SecurityPanel"))
			{
				context = "bes_configsecurity1";
			}
			else if (tabClass.endsWith("SendPanel"))
			{
				context = "bes_configsend1";
			}
			else if (tabClass.endsWith("ThreadsPanel"))
			{
				context = "bes_configthreads1";
			}
			else if (tabClass.endsWith("TrackingPanel"))
			{
				context = "bes_configtrack1";
			}
			else if (tabClass.endsWith("SASPanel"))
			{
				context = "bes_configsas1";
			}
			else if (tabClass.endsWith("AspPanel"))
			{
				context = "bes_configaspdef1";
			}
			else if (tabClass.endsWith("DistributionListNode"))
			{
				context = "bes_configdistlist1";
			}
			else if (tabClass.endsWith("JDBCConnectionPanel"))
			{
				context = "bes_configconnect1";
			}
			else if (tabClass.endsWith("WapConfigPanel"))
			{
				context = "bes_configwapint1";
			}
			else if (tabClass.endsWith("DomainPanel"))
			{
				context = "bes_configthrottled1";
			}
			else if (tabClass.endsWith("MAContactHistoryPanel"))
			{
				context = "bes_configcontacthist1";
			}
			else if (tabClass.endsWith("MAResponseHistoryPanel"))
			{
				context = "bes_configresphist1";
			}
			else if (tabClass.endsWith("MAExportDefPanel"))
			{
				context = "bes_configwebservice1";
			}
			// Shows the help topic for the chosen context, with this dialog as the parent window.
			EmailServerClientUtils.showHelp(context,this);
		}
		catch (java.lang.ClassCastException cce)
		{
			// selection is not a tabber node; no help to show
		}
		catch (Exception error)
		{
			EmailServerClientUtils.postExceptionDialog(this, error);
		}

	}

	private void doOK (boolean close)
	{
		// If the tabber rejects the input, nothing is saved and the dialog stays open.
		boolean ok = tabber.doOK();
		if (ok) {
			try
			{
				if(m_monitor.getServerInterface()!=null) {
					BulkEmailServer s = m_monitor.getServerInterface();
					// After sending the config, the monitor reloads its copy and updates the
					// change-password menu item, and getSelfId is called on the same server.
					s.setConfigObject(m_config);
					// Force a refresh of the config object.
					m_monitor.refreshConfigObject();
					m_monitor.setChangePasswordMenuItemState();

					BulkEmailUtils.getSelfId(s);
				} else {
					// Without a live server interface, the config is written locally instead.
					ConfigImpl.write(m_config);
				}
			}
			catch (Exception e)
			{
				EmailServerClientUtils.postExceptionDialog(this, e);
				// On a save failure the dialog stays open, even for OK, so the user can correct
				// and retry.
				return;
			}

			if (close)
			{
				// shut down the dialog
				setVisible(false);
				dispose();
			}
		}
	}
}
