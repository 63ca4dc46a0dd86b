package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.visuals.common.SmartComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class OptionalTab extends JPanel {

	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	/**
	 * Feed shown and edited in place; doOK changes this same object before sending it to m_server.
	 */
	private RssFeedDefinition m_feed = null;
	
    private JLabel categoryLabel = null;
    private JTextField categoryEntry = null;
    private JLabel copyrightLabel = null;
    private JTextField copyrightEntry = null;
	private JLabel managingEditorLabel = null;
	private JTextField managingEditorEntry = null;
	private JLabel languageLabel = null;
	private SmartComboBox languageCombo = null;
	private JLabel webmasterLabel = null;
	private JTextField webmasterEntry = null;
	private JLabel imageLabel = null;
	private JTextField imageEntry = null;

    private JSeparator sep1 = new JSeparator();
    private JSeparator sep2 = new JSeparator();
    private JSeparator sep3 = new JSeparator();

    /**
     * Localized strings keyed by names such as "Language.txt", also used for the error dialog in
     * verifyValid.
     */
    private Properties m_props;

    public OptionalTab(BulkEmailServer server, RssFeedDefinition feed) {
    	super();
    	m_server = server;
    	m_feed = feed;
    	if (m_server != null) {}
    	if (m_feed != null) {}
    	// Must be loaded before initComponents, which reads every caption from it.
    	m_props = EmailServerClientUtils.getProperties();
    	initComponents();
    	// Runs after initComponents because it fills the widgets created there; a null feed makes
    	// the first getter throw, which is reported in a dialog rather than failing construction.
    	populateComponents();
    }
    
    private void initComponents() {
    	try {
    		// One constraints object is reused for every cell, so each block resets the fields it
    		// needs; fields a block leaves alone, such as anchor for the entry fields, carry over
    		// from the block before.
    		GridBagConstraints gbc  = new GridBagConstraints();
    		setLayout(new GridBagLayout());

    		languageLabel = new JLabel(m_props.getProperty("Language.txt"));
    		languageCombo = new SmartComboBox("feedLanguage", 25);
    		languageCombo.setMaxWidth(300);
    		languageCombo.setPreferredSize(new Dimension(300, languageCombo.getPreferredSize().height));
    		// Eight preset codes at indexes 0 to 7; populateComponents appends any other code the
    		// feed already uses.
    		languageCombo.addItem("en");
    		languageCombo.addItem("de");
    		languageCombo.addItem("es");
    		languageCombo.addItem("fr");
    		languageCombo.addItem("it");
    		languageCombo.addItem("ja");
    		languageCombo.addItem("ko");
    		languageCombo.addItem("zh-cn");
    		categoryLabel = new JLabel(m_props.getProperty("CategoryColon.txt"));
    		categoryEntry = new JTextField(35);
    		copyrightLabel = new JLabel(m_props.getProperty("Copyright.txt"));
    		copyrightEntry = new JTextField(35);
    		managingEditorLabel = new JLabel(m_props.getProperty("ManagingEditor.txt"));
    		managingEditorEntry = new JTextField();
    		webmasterLabel = new JLabel(m_props.getProperty("WebMaster.txt"));
    		webmasterEntry = new JTextField();
    		imageLabel = new JLabel(m_props.getProperty("Image.txt"));
    		imageEntry = new JTextField();
    		
    		JLabel optionalHeader = new JLabel(m_props.getProperty("OptionalHeader.txt"));
    		
            int row = 0;
    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(optionalHeader, gbc); row++;

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;
            // The bottom inset of 20 sets the header apart from the first field row.
            gbc.insets = new Insets(5, 5, 20, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(sep2, gbc); row++;

    		gbc.fill      = GridBagConstraints.NONE;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(categoryLabel, gbc);

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = row;
            add(categoryEntry, gbc); row++;

    		gbc.fill      = GridBagConstraints.NONE;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(languageLabel, gbc);

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = row;
            add(languageCombo, gbc); row++;

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(sep1, gbc); row++;

    		gbc.fill      = GridBagConstraints.NONE;
    		gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            add(copyrightLabel, gbc);

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = row;
            add(copyrightEntry, gbc); row++;

    		gbc.fill      = GridBagConstraints.NONE;
    		gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(managingEditorLabel, gbc);

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = row;
            add(managingEditorEntry, gbc); row++;

    		gbc.fill      = GridBagConstraints.NONE;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(webmasterLabel, gbc);

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = row;
            add(webmasterEntry, gbc); row++;

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(sep3, gbc); row++;

    		gbc.fill      = GridBagConstraints.NONE;
    		gbc.anchor    = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            add(imageLabel, gbc);

    		gbc.fill      = GridBagConstraints.HORIZONTAL;
    		gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = row;
            add(imageEntry, gbc); 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private void populateComponents() {
    	try {
    		categoryEntry.setText(m_feed.getCategory());
    		copyrightEntry.setText(m_feed.getCopyright());
    		managingEditorEntry.setText(m_feed.getManagingEditor());
    		imageEntry.setText(m_feed.getImage());
    		webmasterEntry.setText(m_feed.getWebMaster());
    		
    		// The feed's code is matched case-insensitively: "EN" selects index 0, while "pt-br"
    		// matches nothing, is appended as index 8 and selected.
    		String lang = m_feed.getLanguage();
    		boolean found = false;
    		for (int i=0; i< languageCombo.getItemCount(); i++) {
    			String langVal = (String)languageCombo.getItemAt(i);
    			if (langVal.equalsIgnoreCase(lang)) {
    				found = true;
    				languageCombo.setSelectedIndex(i);
    				break;
    			}
    		}
    		// Appending keeps a code outside the presets selectable, so doOK writes it back
    		// unchanged.
    		if (found == false) {
    			languageCombo.addItem(lang);
    			languageCombo.setSelectedIndex((languageCombo.getItemCount()-1));
    		}
    		
    		webmasterEntry.setText(m_feed.getWebMaster());
    		imageEntry.setText(m_feed.getImage());
     	} catch (Exception e) {
    		// A failing getter, including on a null feed, shows a dialog and leaves any later
    		// fields empty.
    		EmailServerClientUtils.postExceptionDialog(this, e);
    	}
    }    

	/**
	 * Returns true when the image entry is blank or whitespace, or when it parses as a URL;
	 * otherwise shows the localized error dialog and returns false.
	 */
	public boolean verifyValid() {
		String img = imageEntry.getText();
		
		if ((img == null ) || (img.trim().length() == 0)) {
			// do nothing
		} else {
			try {
				// ensure we can construct a URL from the supplied name
				URL url = new URL(img);
			} catch (Exception e) {
				// bad image url
				JOptionPane.showMessageDialog(this, m_props.getProperty("BadImageUrl.txt"), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies every widget into the feed, then sends the whole feed to the server, returning false
	 * after a dialog if either step throws; the feed keeps the new values even when the server
	 * call fails.
	 */
	public boolean doOK() {
		try {
    		m_feed.setLanguage(languageCombo.getText());
    		m_feed.setCopyright(copyrightEntry.getText());
    		m_feed.setManagingEditor(managingEditorEntry.getText());
    		m_feed.setWebMaster(webmasterEntry.getText());
    		m_feed.setImage(imageEntry.getText());
    		m_feed.setCategory(categoryEntry.getText());
   		
    		// Handles only the update call; the outer catch covers reading widgets and setting
    		// fields.
    		try { m_server.updateRssFeedDefinition(m_feed);	}
    		catch (Exception e) {
    			EmailServerClientUtils.postExceptionDialog(this, e);
    			return false;
    		}
    		
    		// Reached only after the server accepted the update, so a failed update leaves the
    		// combo's saved text as it was.
    		languageCombo.saveText();
    		return true;
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}
}
