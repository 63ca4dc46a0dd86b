/*
 * Wizard page that chooses where the finished WAR is written and then writes it. The text field
 * starts with the last destination saved in the wizard preferences, or with deployments/bess.war
 * under the application home. validateData checks the path and asks before creating a missing
 * parent folder or overwriting a file. Finish runs that check, calls updateNodes and has a
 * ProgressDialog run writeWar, which copies the input archive to the destination and then closes
 * the wizard.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.config.BulkEmailConfigSetup;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class SaveLocationPanel extends WAPropertyTab implements ActionListener {
	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;

	private JLabel m_header;

	private JSeparator m_separator;

	private JLabel m_warLabel;

	private JTextField war_entry;

	private JButton browse_button;

	private Properties m_props;

	private ServletConfigurationWizard m_wizard;

	private ConfigurationInfo m_info = null;

	private ServletWizardPreferences m_prefs;

	public SaveLocationPanel(ServletConfigurationWizard wizard) {
		m_wizard = wizard;

		m_info = wizard.getServletConfigurationInfo();
		m_props = ServletUtils.getProperties();
		m_prefs = ServletConfigurationWizard.getWizardPreferences();
		initialize();
		layoutWidgets();
	}

	protected void initialize() {

		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("DestinationHeader.txt"));

		m_separator = new JSeparator();
		m_warLabel = new JLabel(m_props.getProperty("WarDest.txt"));

		war_entry = new JTextField(40);

		browse_button = new JButton(m_props.getProperty("Browse.txt"));
		browse_button.addActionListener(this);

		// set the default value from preferences or from install location
		
		if(m_prefs.getLastWarDestination().equals("")) {
			// When the saved preference is empty, the default path is built from the application
			// home directory.
			File f = EmailServerClientUtils.getAppHome();
			String bulkhome = f.getPath();
			String deployments = EmailServerClientUtils.joinPath(bulkhome, "deployments");
			String bessfile = EmailServerClientUtils.joinPath(deployments, "bess.war");
		
			war_entry.setText(bessfile);
		}
		else
			war_entry.setText(m_prefs.getLastWarDestination());
			

		// Selecting the whole path lets the first keystroke replace it.
		if (war_entry.getText() != null) {
			war_entry.setSelectionStart(0);
			war_entry.setSelectionEnd(war_entry.getText().length());
		}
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
		m_panel.add(m_warLabel, c);

		// Row 4
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(war_entry, c);

		c.gridx = 2;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(browse_button, c);

		add(m_panel);
	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();

		if (obj == browse_button) {
			int returnVal = 0;
			String uFile = null;
			JFileChooser chooser = new ClientFileChooser(this);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			returnVal = chooser.showSaveDialog(m_wizard);

			// Cancelling leaves uFile null, so the field keeps its previous text.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				uFile = file.getPath();
			}

			if (uFile != null && obj == browse_button) {
				war_entry.setText(uFile);
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure: a blank path, a path equal to the input
	 * archive name, a missing or file-typed parent folder, then an existing destination file.
	 */
	public boolean validateData() {

		// Complain, if no or invalid input
		if (war_entry.getText().trim().length() <= 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecDest.txt"),
					m_props.getProperty("DestRequired.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// writeWar copies from the input archive name to this path, so the two must differ.
		if (war_entry.getText().trim().equals(m_info.getInZipName()))
		{
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyAnother.txt"),
					m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Does it exist?
		File f = new File(war_entry.getText().trim());

		try {
			File path = f.getParentFile();

			// if the parent doesn't exist, OK to create it
			if (! path.exists()) {
				// No is the default. If the user agrees, the folders are created and the page is
				// accepted at once; the overwrite question is skipped, since no file can exist in
				// a folder that did not.
				Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
				int n = JOptionPane.showOptionDialog(this,
						ServletUtils.formatMessage(m_props.getProperty("CreateDirectory.txt"),
								f.getParent()), m_props.getProperty("DirectoryNotAvail.txt"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
						options[1]);
				if (n == JOptionPane.YES_OPTION) {
					path.mkdirs();
					return true;
				}
				return false;
			}

			// if the parent exists as a file, not OK
			if (path.isFile()) {
				JOptionPane.showMessageDialog(this, ServletUtils.formatMessage(m_props.getProperty("PathBad.txt"),
						f.getParent()), m_props.getProperty("FileExists.txt"),
						JOptionPane.ERROR_MESSAGE);

				return false;
			}
		}
		catch (Exception e) {
			// An exception during the folder checks is only printed, and checking goes on with the
			// existing-file test.
			e.printStackTrace();
		}

		if (f.exists()) {
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			// No is the default, so pressing Enter keeps the existing file and the page stays
			// open.
			int n = JOptionPane.showOptionDialog(this, m_props.getProperty("Overwrite.txt"),
					m_props.getProperty("FileExists.txt"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			if (n == JOptionPane.YES_OPTION) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	public String getHelpTopic() {
		return this.getClass().getName();
	}

	/**
	 * Returns false even after starting the write; writeWar disposes the wizard itself once it
	 * ends.
	 */
	public boolean Finish() {
		
		if (!validateData()) return false;
		
		m_info.updateNodes();

		m_wizard.setBusy(true);

		// writeWar is run by the progress dialog
		String tit = m_props.getProperty("ProgressTitle.txt");
		String msg = m_props.getProperty("ProgressStart.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_wizard, msg);
		m_OpRequestUI.setMessagePreferredSize(new Dimension(300, 50));
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);

		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;

		// The method is given by name and plist holds the dialog as its only argument, so
		// writeWar's name and its single ProgressDialog parameter must match this call.
		m_OpRequestUI.exec(this, "writeWar", plist);

		return false;
	}

	public void writeWar(ProgressDialog pdlg)
	{

		BulkEmailConfigSetup becs = new BulkEmailConfigSetup();
		File[] vjrjars = becs.getFileList();
		// Appends the absolute path of each file from BulkEmailConfigSetup.getFileList to the
		// additional-jars vector held by the configuration.
		Vector jarVector = m_info.getAdditionalJars();
		for (int i=0; i < vjrjars.length; i++) {
			jarVector.add(vjrjars[i].getAbsolutePath());
		}
		
		try
		{
			// The same updater first dumps its document, then reads the entry list of the input
			// archive. It then copies that archive to the trimmed destination path, reporting
			// progress through pdlg.
			m_wizard.getServletWarUpdater().dumpDocument();
			m_wizard.getServletWarUpdater().populateZipList(m_info.getInZipName());
			m_wizard.getServletWarUpdater().CopyZip(m_info.getInZipName(),war_entry.getText().trim(),pdlg);
		}

		catch (Exception e)
		{
			// On failure the progress dialog is closed before the error dialog is shown.
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this,e);
		}

		// Runs whether or not the copy succeeded, closing the whole wizard.
		m_wizard.dispose();

	}
	public void Cancel() {

	}

}
