/*
 * Provides a wizard page where the user builds a list of proxy base URLs that host tracking
 * servlets. When a URL is added, its crumblet and redir servlets are checked for reachability and
 * host. The data provider behind redir is then compared with the wizard's provider, and the user
 * is asked to confirm on any failure or mismatch. Entries live in proxyVector, which backs the
 * JList directly, so each change is followed by updateUI. validateData hands the vector to the
 * shared ConfigurationInfo.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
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

public class ProxyPanel extends WAPropertyTab implements ActionListener,
		ConfigChangeListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;


	private WAPanel m_panel;

	private JLabel m_header;

	private JSeparator m_separator;

	private JLabel m_proxyLabel;

	private JList m_proxyList;

	private JButton addProxy_button;

	private JButton removeProxy_button;

	private JScrollPane scrollPane;

	private Properties m_props;

	private ServletConfigurationWizard m_wizard;

	private ConfigurationInfo m_info;
	
	/**
	 * Backing store for m_proxyList. Every entry added here is non-empty and ends in a slash.
	 * validateData passes it as-is to ConfigurationInfo.
	 */
	private Vector proxyVector = new Vector();

	public ProxyPanel(ServletConfigurationWizard wizard) {
		m_wizard = wizard;

		m_props = ServletUtils.getProperties();

		m_info = wizard.getServletConfigurationInfo();
		m_props = ServletUtils.getProperties();
		initialize();
		layoutWidgets();
	}

	protected void initialize() {

		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("ProxyHeader.txt"));
		m_header.setPreferredSize(new Dimension(450, 80));

		m_separator = new JSeparator();
		m_proxyLabel = new JLabel(m_props.getProperty("Proxy.txt"));
		
		// A JList built from a Vector reads that vector directly and fires no change events, so
		// additions and removals below call updateUI to show up.
		m_proxyList = new JList(proxyVector);
			
		scrollPane = new JScrollPane(m_proxyList);
		scrollPane.setPreferredSize(new Dimension(300, 225));
		m_proxyList.addListSelectionListener(this);
		
		addProxy_button = new JButton(m_props.getProperty("AddProxy.txt"));
		addProxy_button.addActionListener(this);
		
		removeProxy_button = new JButton(m_props.getProperty("RemoveProxy.txt"));
		removeProxy_button.addActionListener(this);
		

	}

	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		// Row 1
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		// Row 2
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		// Row 3
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(25, 0, 5, 0);
		m_panel.add(m_proxyLabel, c);

		// Row 4
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(scrollPane, c);

		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(addProxy_button, c);

		c.gridx = 1;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		// The larger vertical weight gives most spare height to this last row. With the NORTH
		// anchor, this keeps both buttons near the top beside the list, which spans rows 3 and 4.
		c.weighty = 10.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(removeProxy_button, c);
		
		add(m_panel);

		// Starts disabled because nothing is selected yet; setRemoveButtonState enables it once
		// valueChanged reports a selection.
		removeProxy_button.setEnabled(false);
		
	}

	private void setRemoveButtonState()
	{
		int[] idx = m_proxyList.getSelectedIndices();
		if (idx.length == 0)
			removeProxy_button.setEnabled(false);
		else
			removeProxy_button.setEnabled(true);
	}
	
	public void valueChanged(ListSelectionEvent e) {

		setRemoveButtonState();
		
	}

	public void onNext() {

	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		
		if(obj == addProxy_button) {
			
			Object[] possibilities = null;
			// With a null options array the dialog shows a free-text field seeded with an empty
			// string. Cancelling returns null, which ends the add.
			String newProxy = (String) JOptionPane.showInputDialog(m_wizard,
					m_props.getProperty("EnterProxy.txt"),
					m_props.getProperty("EnterProxyTit.txt"),
					JOptionPane.PLAIN_MESSAGE, null, possibilities, "");

			if(newProxy == null) return;
			newProxy=newProxy.trim();
			
			boolean valid = testTrackingServlets(newProxy,false);
			if (newProxy.length()>0 && !newProxy.endsWith("/")) newProxy+="/";

		    // Only a proxy that passed the servlet tests is asked for its provider. The URI
		    // reported by base + "redir" is compared case-insensitively with the wizard's
		    // provider, and on a mismatch the user may go on or abandon the add.
		    if (valid)
			{
				      try {
						JDBCDataProvider p = m_info.getProvider();
						BulkEmailDataProvider ep = BulkEmailUtils
								.getServletProvider(newProxy + "redir");

						if (!p.getURI().equalsIgnoreCase(ep.getURI())) {

							Object[] options = new Object[2];
							options[0] = new String(m_props.getProperty("Yes.txt"));
							options[1] = new String(m_props.getProperty("No.txt"));
							String msg = ServletUtils.formatMessage(m_props.getProperty("WrongProvider.txt"),
									ep.getURI(), p.getURI());
							int n = JOptionPane.showOptionDialog(this, msg,
									EmailServerClientUtils.warningString(),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
							if (n != JOptionPane.YES_OPTION) return;
							
						}

					} catch (Exception ex) {
						// A failed provider lookup is reported and then treated like a failed
						// test, so it falls through to the ProxyError prompt below.
						EmailServerClientUtils.postExceptionDialog(this, ex);
						valid = false;
					}
			}
		    // A failed test still lets the user keep the proxy: Yes adds it anyway, while No or
		    // closing the dialog drops it.
		    if (!valid) {

		    	Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
				String msg = m_props.getProperty("ProxyError.txt");
				
				int n = JOptionPane.showOptionDialog(this, msg,
						EmailServerClientUtils.warningString(),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				if (n != JOptionPane.YES_OPTION) return;
				
		    }
	
			
			// Blank input reaches here as an empty string and is skipped.
			if (newProxy != null && newProxy.length()>0) {	
				proxyVector.add(newProxy);
				
				m_proxyList.updateUI();
			}
			
		}
		
		if(obj == removeProxy_button) {
			
			// Selected indices come back ascending. Removing from the highest down keeps the lower
			// ones valid: a selection {1,3} removes index 3, then 1.
			int[] idx = m_proxyList.getSelectedIndices();
			for (int i=idx.length-1; i > -1 ; i--) {
				proxyVector.remove(idx[i]);
				m_proxyList.updateUI();
			}
			m_proxyList.clearSelection();
			
		}
	}

	/**
	 * Never rejects; copying the list into ConfigurationInfo is its only effect.
	 */
	public boolean validateData() {
		m_info.setProxies(proxyVector);
		
		return true;
	}

	public void onConfigUpdated(String val) {
	}

	public String getHelpTopic() {
		return this.getClass().getName();
	}

	private boolean testTrackingServlets(String base, boolean postResults)
	{
		if (!base.endsWith("/")) base  = base + "/";

		String redir = base + "redir";
		String crumb = base + "crumblet";
		

		try {
			 if (crumb.trim().length() <= 0)
			 {
				 return false;
			 }
			 if (! BulkEmailUtils.testURL(crumb))
			 {
				 return false;
			 }

			 if (! this.validateCrumb(crumb))
				 return false;
		 }
		catch (Exception exception)
		{
			EmailServerClientUtils.postExceptionDialog(this,exception);
			return false;
		}

		try {
			String link = System.getProperty("sem.testlink","http://www.vendor.example");
			if (! BulkEmailUtils.testTrackingServlet(redir, link))
			{
				return false;
			}
			if (validateTracker(redir))
			   return true;
			 else
			   return false;
		}
		catch (Exception exception)
		{
			EmailServerClientUtils.postExceptionDialog(this,exception);
			return false;
		}
	}


	/**
	 * Test if url is a localhost.  If so, it is invalid and disallowed by the user
	 * interface.
	 *
	 */

	public boolean validateCrumb(String crumb)
	{
		// Only the exact lowercased host "localhost" is rejected. A null or blank argument leaves
		// the host empty and passes. Text that is not a well-formed URL throws, which is shown and
		// returns false.
		try {
			String url2Host = "";
			String url2Text = crumb;
			if (url2Text != null && url2Text.trim().length() > 0) {
				URL url2 = new URL(url2Text);
				url2Host = url2.getHost();
				url2Host = url2Host.toLowerCase();
			}

			if (! url2Host.equals("localhost"))
				return true;

			JOptionPane.showMessageDialog(this, m_props.getProperty("NoLocalHost.txt"),
					EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
			return false;

		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}

	}

	public boolean validateTracker(String redir)
	{
		// Same host test as validateCrumb, applied to the redir URL, with the same message and the
		// same pass on blank input.
		try {
			String url1Host = "";
			String url1Text = redir;
			if (url1Text != null && url1Text.trim().length() > 0) {
				URL url1 = new URL(url1Text);
				url1Host = url1.getHost();
				url1Host = url1Host.toLowerCase();
			}

			if (! url1Host.equals("localhost") )
				return true;

			JOptionPane.showMessageDialog(this, m_props.getProperty("NoLocalHost.txt"),
					EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
			return false;

		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}

	}
	
	/**
	 * True when the provider URI reported for proxy + "redir" equals the wizard's provider URI
	 * ignoring case. The proxy must already end in a slash, and any lookup failure is shown and
	 * counts as no match.
	 */
	public boolean matchProviders(String proxy) {
		try {
			JDBCDataProvider p = m_info.getProvider();
			BulkEmailDataProvider ep = BulkEmailUtils
					.getServletProvider(proxy + "redir");

			if (!p.getURI().equalsIgnoreCase(ep.getURI())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	} 
	

}
