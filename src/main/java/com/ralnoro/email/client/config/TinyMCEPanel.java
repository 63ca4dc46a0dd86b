/*
 * Offers a choice between installing the TinyMCE package from a URL and skipping it. validateData
 * stores the choice in the wizard's new config. When installing, it downloads the URL, using the
 * config's proxy host if one is set, into a temporary file. It rejects files under 600 KB or ones
 * that cannot be read as a zip, then copies the file to tinymce.zip in the application home. If
 * that file already exists when the panel is built, its file URL is preselected and the install
 * option is turned on.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.xsl.editor.Utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This panel is the wizard TinyMCE tab. It offers two choices, supply URL, or
 * none.
 */

public class TinyMCEPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JLabel m_tinymce_label = new JLabel();

	private JPanel m_panel = new JPanel();

        private Properties m_props = EmailServerClientUtils.getProperties();

	private JRadioButton m_no_install = null;

	/**
	 * Selected at startup only when tinymce.zip already exists in the application home.
	 */
	private JRadioButton m_install_it = null;

	private JLabel m_url_label = null;

	private SmartComboBox m_url = null;

	private JButton m_browse_button = null;

	private BulkEmailConfigWizard m_wizard = null;

	/**
	 * Constructor
	 */
	public TinyMCEPanel(BulkEmailConfigWizard wizard, BulkEmailServerConfig config) {
		m_wizard = wizard;
		initialize();
		layoutWidgets();
	}

	/**
	 * This method initializes this
	 * <dl>
	 * <dt>Parameters:
	 * <DD>
	 * none
	 * </dl>
	 * <dl>
	 * <dt>Returns:
	 * <DD>
	 * Nothing.
	 * </dl>
	 */
	protected void initialize() {
		m_panel.setPreferredSize(new Dimension(500, 350));
                m_tinymce_label.setText (
			m_props.getProperty("TinyMCE.txt"));
		m_install_it = new JRadioButton(
			m_props.getProperty("DownloadTinyMCE.txt"));
		m_no_install = new JRadioButton(
			m_props.getProperty("NoTinyMCE.txt"));
		m_no_install.setSelected(true);
		
		m_url = new SmartComboBox("tinymce", -9999);
		File appHome = BulkEmailUtils.getAppHome();
		String tinyZip = 
			BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "tinymce.zip");
		File tinyFile = new File( tinyZip);
		// A kept download from an earlier run becomes the first combo entry and is selected. A URL
		// conversion failure leaves "no install" selected.
		if (tinyFile.exists()) {
			try {
				m_url.insertItemAt(tinyFile.toURL().toString(), 0);
				m_url.setSelectedIndex(0);
				m_install_it.setSelected(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		m_url.setMaxWidth(600);
		m_url_label = new JLabel( m_props.getProperty("URL.txt"));
		m_browse_button = new JButton( m_props.getProperty("Browse.txt"));
		m_browse_button.addActionListener(this);

		ButtonGroup bg = new ButtonGroup();
		bg.add(m_install_it);
		bg.add(m_no_install);
		// Runs before the listeners are added, so the URL row starts disabled unless the existing
		// zip selected the install option.
		setButtonStates();
		m_install_it.addActionListener(this);
		m_no_install.addActionListener(this);
}

	/**
	 * This method layout the widgets in this tab
	 * <dl>
	 * <dt>Parameters:
	 * <DD>
	 * none
	 * </dl>
	 * <dl>
	 * <dt>Returns:
	 * <DD>
	 * Nothing.
	 * </dl>
	 */
	protected void layoutWidgets() {
		int row = 0;
		int heavy = 10;
		int top = 5;
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout( new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.weighty = heavy;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(top, 0, 5, 0);
		m_panel.add(m_tinymce_label, c);
		++row;

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill                 = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 0, 5, 0);
		m_panel.add (m_install_it, c);
		++row;


		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill                 = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 25, 5, 0);
		m_panel.add (m_url_label, c);
		
		// The larger weightx gives the URL combo box almost all extra width in its row.
		c.weightx = 100.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill                 = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 5, 5);
		m_panel.add (m_url, c);

		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill                 = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 5, 15);
		m_panel.add (m_browse_button, c);
		++row;


		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill                 = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 0, 50, 0);
		m_panel.add (m_no_install, c);

		


		add(m_panel);
	}


	public void actionPerformed(ActionEvent e) {
		// Runs for every action, including radio toggles, so the URL row's enabled state follows
		// the selected option.
		setButtonStates();
		if (e.getSource() == m_browse_button) {
			ClientFileChooser chooser = new ClientFileChooser(this);
			chooser.showOpenDialog(this);
			File uFile = chooser.getSelectedFile();
			// Cancelling the chooser returns null and leaves the URL unchanged.
			if (uFile != null) {
				try {
					m_url.setText(uFile.toURL().toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public boolean validateData() {
		if(!m_install_it.isSelected()) {
			// Choosing not to install clears any earlier TinyMCE path and always passes
			// validation.
			m_wizard.getNewConfig().setTinyMCE( null);
			return true;
		}
			
		// Busy is cleared before the size check, or in the catch, on every path that returns after
		// this point.
		m_wizard.setBusy(true);
		try {
			URL url = new URL(m_url.getText().trim());
			String phost = m_wizard.getNewConfig().getProxyHost();
			int pport = m_wizard.getNewConfig().getProxyPort();
			if (phost!= null && phost.trim().length() > 0) {
				// These are JVM-wide system properties, so they remain set for later connections
				// in the process.
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", phost);
				System.getProperties().put("proxyPort", String.valueOf(pport));
			}
			InputStream tinyStream = url.openStream();
			File appHome = BulkEmailUtils.getAppHome();
			String tinyZip = 
				BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "tinymce.zip");
			File tinyDownload = new File( tinyZip);

			// Download to a temp first	 
			File tempDownload = File.createTempFile("bes_temp", ".zip");
			tempDownload.deleteOnExit();
			FileOutputStream outStream =
				new FileOutputStream(tempDownload);
                        BulkEmailUtils.copyStream(tinyStream, outStream);

			FileInputStream verifyStream = 
				new FileInputStream(tempDownload);
                long size = BulkEmailUtils.getStreamSize(verifyStream);
				m_wizard.setBusy(false);
				// 600*1024 is 614400 bytes. Anything smaller shows the failure message, and
				// validation fails so the user stays on this step.
				if (size < 600*1024) {
					JOptionPane.showMessageDialog(
					m_wizard, 
					m_props.getProperty("TinyMCEFailed.txt"),
					Utils.errorString(),
					JOptionPane.ERROR_MESSAGE);
					return false;

					
				}
				

				// Opening and walking the entries checks that the download is a readable zip
				ZipFile zipfile = new ZipFile(tempDownload);
				
		// A file that is not a valid zip throws here or in the ZipFile constructor; the catch
		// shows the exception and returns false.
		Enumeration e = zipfile.entries();

		while (e.hasMoreElements()) {
			 e.nextElement();
		}
		zipfile.close();

			// We have it. keep it for next time
			FileInputStream inStream =
				new FileInputStream(tempDownload);
                                outStream =
					new FileOutputStream(tinyDownload);
                        BulkEmailUtils.copyStream(inStream, outStream);
			// The new config records the absolute path of the kept zip, not the source URL.
			m_wizard.getNewConfig().setTinyMCE( tinyZip);
			return true;

		} catch (Exception e) {
			// Clears the busy state before the exception dialog so the wizard is usable again.
			m_wizard.setBusy(false);
			EmailServerClientUtils.postExceptionDialog(this,e);
		}
		return false;
	}

	public void storeValues(NewConfigInfo newConfig) {

	}

	public boolean doOK() {
		return true;
	}

	public void setButtonStates() {
		// Refreshes the combo's look before its enabled state changes.
		m_url.updateUI();
		if (m_install_it.isSelected()) {
			m_url.setEnabled(true);
			m_url_label.setEnabled(true);
			m_browse_button.setEnabled(true);
		} else {
			m_url.setEnabled(false);
			m_url_label.setEnabled(false);
			m_browse_button.setEnabled(false);
		}
	}

}
