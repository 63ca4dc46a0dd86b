/*
 * Builds a wizard page that offers two choices: download a TinyMCE zip archive from a URL, or skip
 * it. The constructor creates the widgets and then places them in a grid. Every click re-runs
 * setButtonStates, so the URL widgets are enabled only while the install choice is selected; the
 * browse button fills the URL field from a chosen file. When the wizard advances, validateData
 * downloads the URL to a temporary file, checks its size and zip format, copies it into the
 * application home as tinymce.zip, and records that path in the wizard's new config.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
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
import javax.swing.JTextField;

public class TinyMCEPanel extends JPanel implements ActionListener 
{

	/**
	 * Keeps compilers happy
	 */
	private static final long serialVersionUID = 1L;

	
	
	/**  
     * The label describing the TinyMCE choice
     */
    private JLabel m_tinymce_label = new JLabel();

    /** the main panel that contains the TinyMCE options  */
    private JPanel m_panel = new JPanel();

    /**
     * the list of properties from the .jar file that have the
     * strings we need to build the panel
     */
    private Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * the choice to not install TinyMCE
     */
    private JRadioButton m_no_install = null;
    
    /**
     * the choice to download and install TinyMCE
     */
    private JRadioButton m_install_it = null;
    
	private JLabel m_url_label = null;

	/**
	 * Read and trimmed by validateData as the download source. It is prefilled with a file URL
	 * when a tinymce.zip already exists in the application home.
	 */
	private JTextField m_url = null;
	
	private JButton m_browse_button = null;

    /**
     * the wizard
     */
    private BulkEmailConfigWizard m_wizard = null;

    /**
     * @param wizard the wizard
     * @param config the config info
     */
    public TinyMCEPanel(BulkEmailConfigWizard wizard,
            BulkEmailServerConfig config)
    {
        m_wizard = wizard;
        // Must run before layoutWidgets, because the layout adds the radio buttons, label, field
        // and button that initialize creates; otherwise they would still be null.
        initialize();
        layoutWidgets();
    }

    /**
     * initialize the panel
     */
    protected void initialize()
    {
        m_panel.setPreferredSize(new Dimension(500, 350));
        m_tinymce_label.setText(m_props.getProperty("TinyMCE.txt"));
        m_install_it = new JRadioButton(m_props.getProperty("DownloadTinyMCE.txt"));
        m_no_install = new JRadioButton(m_props.getProperty("NoTinyMCE.txt"));
        // Skipping the install is the default unless a local archive is found below.
        m_no_install.setSelected(true);
        m_url = new JTextField();
        File appHome = BulkEmailUtils.getAppHome();
        String tinyZip = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "tinymce.zip");
        File tinyFile = new File(tinyZip);
        // An earlier archive in the application home preselects install and points the URL at that
        // local file, so pressing Next re-copies it without a network fetch. A failure is only
        // printed and leaves the default.
        if (tinyFile.exists()) {
        	try {
				m_url.setText(tinyFile.toURL().toString());
				m_install_it.setSelected(true);
			} catch (Exception  e ) {
				e.printStackTrace();
			}
        }
        m_url_label = new JLabel(m_props.getProperty("URL.txt"));
        m_browse_button = new JButton(m_props.getProperty("Browse.txt"));
        m_browse_button.addActionListener(this);
        // Grouping makes the two radio buttons mutually exclusive, so exactly one of them is
        // selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_install_it);
        bg.add(m_no_install);
        // Called only after the URL label and browse button exist, since it enables or disables
        // them to match the starting selection.
        setButtonStates();
        m_install_it.addActionListener(this);
        m_no_install.addActionListener(this);
    }

    /**
     * Lay out the panel
     */
    protected void layoutWidgets()
    {
        // Four grid rows: the description label spanning three columns, the install button, the
        // URL label/field/browse row, then the no-install button. The first row's weighty of 10
        // against 1 gives it most of the spare height.
        int row = 0;
        int heavy = 10;
        int top = 5;
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        // add the description label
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
        row++;

        // add the radio buttons
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_install_it, c);
        row++;

        // add the label for the url
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 25, 5, 0);
        m_panel.add(m_url_label, c);

        // add the url selection
        c.weightx = 100.0;
        // A weightx of 100 against 1 for its neighbours lets the text field take nearly all spare
        // width in the middle row.
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        m_panel.add(m_url, c);

        // add the browse button
        c.weightx = 1.0;
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 15);
        m_panel.add(m_browse_button, c);
        row++;
        
        // add the radio buttons
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 50, 0);
        m_panel.add(m_no_install, c);

        add(m_panel);
    }

    /**
     * Map out any clicks
     */
    public void actionPerformed(ActionEvent e)
    {
        // Runs for radio clicks and browse clicks alike, keeping the enabled state in step with
        // the current selection.
        setButtonStates();
        if (e.getSource() == m_browse_button) {
	        ClientFileChooser chooser = new ClientFileChooser(this);
	        chooser.showOpenDialog(this);
	        File uFile = chooser.getSelectedFile();
	        // The chooser yields null when cancelled, leaving the field unchanged.
	        if (uFile != null) {
	        	try {
					m_url.setText(uFile.toURL().toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	        }
        }
    }

    /**
     * validate the user's input
     * @return true if we can move to the next step, false if not
     */
    public boolean validateData()
    {
    	// Not installing clears any TinyMCE path in the new config and always lets the wizard
    	// advance.
    	if (!m_install_it.isSelected()) {
    		 m_wizard.getNewConfig().setTinyMCE(null);
    		return true;
    	}

		m_wizard.setBusy(true);
		try {
			URL url = new URL(m_url.getText().trim());
			String phost = m_wizard.getNewConfig().getProxyHost();
			int pport = m_wizard.getNewConfig().getProxyPort();
			// A proxy is applied only when a non-blank host is configured. It is set as JVM-wide
			// system properties and is not reset afterwards, so later connections in the process
			// also see it.
			if (phost != null && phost.trim().length() > 0) {
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", phost);
				System.getProperties().put("proxyPort", String.valueOf(pport));
			}
			InputStream tinyStream = url.openStream();
	        File appHome = BulkEmailUtils.getAppHome();
	        String tinyZip = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "tinymce.zip");
	        File tinyDownload = new File(tinyZip);
			// The download goes to a temporary file first, so a rejected archive never replaces
			// the tinymce.zip in the application home.
			File tempDownload = File.createTempFile("bes_temp", ".zip");
			tempDownload.deleteOnExit();
			FileOutputStream outStream = new FileOutputStream (tempDownload);
			BulkEmailUtils.copyStream(tinyStream, outStream);
			// if it's less than 600K, it's not tinyMCE
			FileInputStream verifyStream = new FileInputStream(tempDownload);
			long size = BulkEmailUtils.getStreamSize(verifyStream);
			m_wizard.setBusy(false);
			// 600 * 1024 = 614400 bytes. A smaller download is reported as a failure and keeps the
			// user on this page.
			if (size < 600 * 1024) {
				JOptionPane.showMessageDialog(m_wizard, 
						m_props.getProperty("TinyMCEFailed.txt"),
						Utils.errorString(),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Opening the file as a ZipFile throws for content that is not a readable zip archive,
			// which sends control to the catch below.
			ZipFile zipfile = new ZipFile(tempDownload);
			Enumeration e = zipfile.entries();
			while (e.hasMoreElements()) {
				e.nextElement();
			}
			zipfile.close();
			// The checked temporary file is copied over any existing tinymce.zip, and only then is
			// that path stored in the config.
			FileInputStream inStream = new FileInputStream (tempDownload);
			outStream = new FileOutputStream (tinyDownload);
			BulkEmailUtils.copyStream(inStream, outStream);
			m_wizard.getNewConfig().setTinyMCE(tinyZip);
		} catch (Exception e) {
	    	// Stop the busy indicator
			m_wizard.setBusy(false);
			// A malformed URL, network error, I/O error or zip error all end here: the busy
			// indicator stops, a dialog is shown, and the page refuses to advance.
			EmailServerClientUtils.postExceptionDialog(this, e);
    		return false;
		}

        return true;
    }
    
    /**
     * Does nothing, because validateData has already written the TinyMCE setting into the new
     * config.
     */
    public void storeValues(NewConfigInfo newConfig)
    {
    	;
    }

    /**
     * @return always true
     */
    public boolean doOK()
    {
        // Imposes no extra check on OK.
        return true;
    }
    /**
     * update the state of the various buttons
     *
     */
    public void setButtonStates()
    {
    	// The URL label, field and browse button follow the install choice: all enabled when it is
    	// selected, all disabled otherwise.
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
