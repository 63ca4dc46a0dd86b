/*
 * Collects where a broadcast's HTML, plain-text and optional AOL bodies come from, and the
 * character encoding of each, as one tab of either broadcast wizard. A constructor stores
 * whichever wizard it was given and reads the server's Aol5Supported flag. It then calls
 * initialize to build and pre-fill the widgets, and layoutWidgets to place them. The flag decides
 * both whether the AOL rows are shown and whether the AOL field is blanked. Browse buttons route
 * through actionPerformed to fill a field with a file: location, and validateData later copies the
 * fields into the shared NewBroadcastInfo and the wizard preferences.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.aol.AolActions;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

public class StaticContentPanel extends WAPropertyTab implements ActionListener {

	private static final long serialVersionUID = 1L;

	// Panels
	private WAPanel m_panel;

	// HTML Header
	private JLabel          m_header;
    private JSeparator      m_separator;
	private JLabel          m_htmlContent;
	private JLabel          m_htmlURL;
	private SmartComboBox   htmlURL_entry;
	private JButton         htmlBrowse_button;
	private JLabel          m_htmlEncoding;
	private JComboBox       htmlEncoding_combobox;

	// Text Header
	private JLabel          m_textContent;
	private JLabel          m_textURL;
	private SmartComboBox   textURL_entry;
	private JButton         textBrowse_button;
	private JLabel          m_textEncoding;
	private JComboBox       textEncoding_combobox;

	// AOL Header
	private JLabel          m_aolContent;
	private JLabel          m_aolEncoding;
	private JComboBox       aolEncoding_combobox;
	private SmartComboBox   aolURL_entry;
	private JLabel          m_aolURL;
	private JButton         aolBrowse_button;

	// Dialog Stuff
	private BulkEmailServer m_emailServer = null;
	private Properties      m_props = null;
	/**
	 * Shared broadcast description that validateData writes the chosen sources and encodings into.
	 */
	private NewBroadcastInfo newBroadcast = null;
	/**
	 * Exactly one of m_wizard and m_ctwizard is set, depending on the constructor used. Methods
	 * branch on which is non-null to pick the dialog parent, the listener to notify and where
	 * pre-filled data comes from.
	 */
	private BroadcastWizard m_wizard = null;
	/**
	 * May be null; every read and write of remembered URLs and encodings is guarded on it.
	 */
	private WizardPreferences m_prefs = null;
	private NewBroadcastContentWizard m_ctwizard = null;
	/**
	 * Boxed flag from the server's Aol5Supported property. Boolean(String) yields true only for
	 * "true" in any letter case, so a missing property falls back to "false" and hides the AOL
	 * section. It is auto-unboxed in initialize and layoutWidgets.
	 */
	private Boolean         m_aol5 = null;
	
	
	/**
	 * The constructor.
	 * 
	 * @param wizard
	 *            The broadcast wizard.
	 */
	public StaticContentPanel(BroadcastWizard wizard) {

		// On the BroadcastWizard path m_ctwizard stays null, which the other methods use to tell
		// the two owners apart.
		m_wizard = wizard;
		m_emailServer = wizard.getBulkEmailServer();
		m_aol5 = new Boolean(ServerProperties.getProperty(m_emailServer, "Aol5Supported", "false"));
		m_props = EmailServerClientUtils.getProperties();
		m_prefs = wizard.getWizardPreferences();
		newBroadcast = wizard.getNewBroadcast();
		
		// Initialize GUI on the calling thread, so the widgets exist once the constructor
		// returns.
		initialize();
		layoutWidgets();
	}


    /**
     * Same setup for the content wizard; here m_wizard stays null, so initialize pre-fills the
     * fields from the broadcast being edited rather than from the preferences.
     */
    public StaticContentPanel(NewBroadcastContentWizard wizard) {

        m_ctwizard = wizard;
        m_emailServer = wizard.getServer();
        m_aol5 = new Boolean(ServerProperties.getProperty(m_emailServer, "Aol5Supported", "false"));
        m_props = EmailServerClientUtils.getProperties();
        newBroadcast = wizard.getNewBroadcast();
        m_prefs = wizard.getWizardPreferences();
        
        // Initialize GUI
        initialize();
        layoutWidgets();
    }
	

	/**
	 * Method used to set up panel when first created.
	 */
	
	protected void initialize() {

		// remembered entries lead off with the initialized group name
		String rememberKeyBase = "sem_wizard";
		// Any failure reading the initialized group is swallowed and the default key base stays; a
		// null name is replaced below. For example, a group named Weekly gives remember keys
		// Weekly_html, Weekly_text and Weekly_aol.
		try {
		    if (m_ctwizard != null) {
		        rememberKeyBase = m_ctwizard.getInitializedGroup().getName();
		    } else {
		        rememberKeyBase = m_wizard.getInitializedGroup().getName();		        
		    }
		}
		catch (Exception e) {}
		if (rememberKeyBase == null) {
			rememberKeyBase = "sem_wizard";
		}

		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("StaticContent.txt"));
		m_header.setPreferredSize(new java.awt.Dimension(500, 130));
        m_separator = new JSeparator();

		// HTML Content
		m_htmlContent = new JLabel(m_props.getProperty("HTMLContent.txt"));
		m_htmlURL = new JLabel(m_props.getProperty("URL.txt"));
		htmlURL_entry = new SmartComboBox(rememberKeyBase+ "_html", -1);
		// The height from the HTML entry's natural preferred size is reused for all three URL
		// entries, so they share one height while their width is fixed at 300.
		Dimension d = htmlURL_entry.getPreferredSize();
		htmlURL_entry.setPreferredSize(new Dimension(300, d.height));

		htmlBrowse_button = new JButton(m_props.getProperty("Browse.txt"));
		m_htmlEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
		htmlEncoding_combobox = new JComboBox();

		// Text Content
		m_textContent = new JLabel(m_props.getProperty("TextContent.txt"));
		m_textURL = new JLabel(m_props.getProperty("URL.txt"));
		textURL_entry = new SmartComboBox(rememberKeyBase + "_text", -1);
		textURL_entry.setPreferredSize(new Dimension(300, d.height));
		textBrowse_button = new JButton(m_props.getProperty("Browse.txt"));
		m_textEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
		textEncoding_combobox = new JComboBox();

		// AOL Content
		m_aolContent = new JLabel(m_props.getProperty("AOLContent.txt"));
		m_aolURL = new JLabel(m_props.getProperty("URL.txt"));
		aolURL_entry = new SmartComboBox(rememberKeyBase + "_aol", -1);
		aolURL_entry.setPreferredSize(new java.awt.Dimension(300, d.height));

		aolBrowse_button = new JButton(m_props.getProperty("Browse.txt"));
		m_aolEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
		aolEncoding_combobox = new JComboBox();

        // Default values for encodings
        
		String textEncoding = "UTF-8";
		// The text default consults only the BroadcastWizard's preferences, so under the content
		// wizard it stays UTF-8. The HTML and AOL defaults below come from m_prefs whenever it is
		// set.
		if (m_wizard != null) {
		    textEncoding = m_wizard.getWizardPreferences().getLastTextEncoding();
		}
		// Each encoding combo is filled from the server's EncodingChoices list and
		// AllowAllEncodings flag, passing along the remembered or default encoding for that body.
		EmailServerClientUtils.populateEncodingCombobox(textEncoding_combobox, textEncoding,
				ServerProperties.getProperty(m_emailServer, "EncodingChoices", null),
				ServerProperties.getBoolean(m_emailServer, "AllowAllEncodings"));
		
		String htmlEncoding = "UTF-8";
		if (m_prefs != null) {
		    htmlEncoding = m_prefs.getLastHTMLEncoding();
		}
		EmailServerClientUtils.populateEncodingCombobox(htmlEncoding_combobox, htmlEncoding,
				ServerProperties.getProperty(m_emailServer, "EncodingChoices", null),
				ServerProperties.getBoolean(m_emailServer, "AllowAllEncodings"));
		
		String aolEncoding = "UTF-8";
		if (m_prefs != null) {
		    aolEncoding = m_prefs.getLastAolEncoding();
		}
		EmailServerClientUtils.populateEncodingCombobox(aolEncoding_combobox, aolEncoding,
				ServerProperties.getProperty(m_emailServer, "EncodingChoices", null),
				ServerProperties.getBoolean(m_emailServer, "AllowAllEncodings"));

        // actions
		aolBrowse_button.addActionListener(this);
		htmlBrowse_button.addActionListener(this);
		textBrowse_button.addActionListener(this);

		// Initialize Data
		if (m_ctwizard != null) {
	        htmlURL_entry.setText(m_ctwizard.getBroadcast().getHtmlSource());            
	        htmlEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getHtmlSourceEncoding());            
	        textURL_entry.setText(m_ctwizard.getBroadcast().getTextSource());            
	        textEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getTextSourceEncoding());            
	        aolURL_entry.setText(m_ctwizard.getBroadcast().getAolSource());
	        aolEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getAolSourceEncoding());            
		}
		else if (m_prefs != null) {
		    htmlURL_entry.setText(m_prefs.getLastHTMLURL());
	        textURL_entry.setText(m_prefs.getLastTextURL());
	        aolURL_entry.setText(m_prefs.getLastAolURL());		    
		}

		// This causes the text of the URL box to be "selected", which means it is highlighted in the gui
		// If the user types or pastes, then the old text is removed
		if (htmlURL_entry.getText() != null) {
			htmlURL_entry.setSelectionStart(0);
			htmlURL_entry.setSelectionEnd(htmlURL_entry.getText().length());
		}
		if (textURL_entry.getText() != null) {
			textURL_entry.setSelectionStart(0);
			textURL_entry.setSelectionEnd(textURL_entry.getText().length());
		}
		if (aolURL_entry.getText() != null) {
			aolURL_entry.setSelectionStart(0);
			aolURL_entry.setSelectionEnd(aolURL_entry.getText().length());
		}
		// Without AOL 5 support the AOL field is emptied after any pre-fill, so validateData finds
		// it blank and clears the AOL source instead of fetching it.
		if (!m_aol5) {
		    aolURL_entry.setText("");
		}
	}

	
	/**
	 * Method used to lay out screen components.
	 */

	protected void layoutWidgets() {

		// Local Vars
		GridBagConstraints c = new GridBagConstraints();

		// Three-column grid: labels sit in column 0, entries and combos in column 1, and Browse
		// buttons are anchored east in column 2, while the header, separator and section titles
		// span all three. Rows run 0 header, 1 separator, 2 to 4 HTML, 5 to 7 text and 8 to 10
		// AOL. One constraints object is reused, so each block resets every field it depends on,
		// and the weightx of 1.0 set here carries to every component.
		m_panel.setLayout(new GridBagLayout());

		// Header segment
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
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// Horizontal fill lets the separator draw across all three spanned columns.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		// HTML Content
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_htmlContent, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_htmlURL, c);

		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(htmlURL_entry, c);

		c.gridx = 2;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(htmlBrowse_button, c);

		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_htmlEncoding, c);

		c.gridx = 1;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(htmlEncoding_combobox, c);

		// Text Content
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_textContent, c);

		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_textURL, c);

		c.gridx = 1;
		c.gridy = 6;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(textURL_entry, c);

		c.gridx = 2;
		c.gridy = 6;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(textBrowse_button, c);

		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_textEncoding, c);

		c.gridx = 1;
		c.gridy = 7;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(textEncoding_combobox, c);

		// AOL Segment
		if (m_aol5) {
		    c.gridx = 0;
		    c.gridy = 8;
		    c.gridwidth = 3;
		    c.gridheight = 1;
		    c.anchor = GridBagConstraints.WEST;
		    c.weighty = 1.0;
		    c.fill = GridBagConstraints.VERTICAL;
		    c.insets = new Insets(5, 0, 5, 0);
		    m_panel.add(m_aolContent, c);

		    c.gridx = 0;
		    c.gridy = 9;
		    c.gridwidth = 1;
		    c.gridheight = 1;
		    c.anchor = GridBagConstraints.WEST;
		    c.weighty = 1.0;
		    c.fill = GridBagConstraints.VERTICAL;
		    c.insets = new Insets(5, 0, 5, 0);
		    m_panel.add(m_aolURL, c);

		    c.gridx = 1;
		    c.gridy = 9;
		    c.gridwidth = 1;
		    c.gridheight = 1;
		    c.anchor = GridBagConstraints.WEST;
		    c.weighty = 1.0;
		    c.fill = GridBagConstraints.HORIZONTAL;
		    c.insets = new Insets(5, 5, 5, 0);
		    m_panel.add(aolURL_entry, c);

		    c.gridx = 2;
		    c.gridy = 9;
		    c.gridwidth = 1;
		    c.gridheight = 1;
		    c.anchor = GridBagConstraints.EAST;
		    c.weighty = 1.0;
		    c.fill = GridBagConstraints.VERTICAL;
		    c.insets = new Insets(5, 5, 5, 0);
		    m_panel.add(aolBrowse_button, c);

		    c.gridx = 0;
		    c.gridy = 10;
		    c.gridwidth = 1;
		    c.gridheight = 1;
		    c.anchor = GridBagConstraints.WEST;
		    c.weighty = 1.0;
		    c.fill = GridBagConstraints.VERTICAL;
		    c.insets = new Insets(5, 0, 5, 0);
		    m_panel.add(m_aolEncoding, c);

		    c.gridx = 1;
		    c.gridy = 10;
		    c.gridwidth = 1;
		    c.gridheight = 1;
		    c.anchor = GridBagConstraints.WEST;
		    c.weighty = 1.0;
		    c.fill = GridBagConstraints.HORIZONTAL;
		    c.insets = new Insets(5, 5, 5, 0);
		    m_panel.add(aolEncoding_combobox, c);
		}
        // Places the finished grid panel into this property tab.
        add(m_panel);

    }

	
	/**
	 * Method to correspond to next (or finish) button.
	 */
	public void onNext() {
		// Notifies whichever wizard owns this panel with the StaticContent key; if neither is set,
		// nothing fires.
		if (m_wizard != null) {
			m_wizard.fireNewBroadcastChangedListener("StaticContent");
		}
		else if (m_ctwizard != null) {   // Signal the wizard that a static content was chosen
            m_ctwizard.fireNewBroadcastChangedListener("StaticContent");
		}
	}


	/**
	 * ActionListener method.
	 * 
	 * @param e
	 *            the event
	 */
	public void actionPerformed(ActionEvent e) {

		// Local Vars
		Object obj = e.getSource();

		// Determine if it was one of buttons
		if (obj == htmlBrowse_button || obj == textBrowse_button || obj == aolBrowse_button) {
			// FileChooser?
			int returnVal = 0;
			String uFile = null;
			// The owning wizard is the dialog parent, so the chooser is positioned relative to it.
			JFileChooser chooser = new ClientFileChooser(this);
			if (m_wizard != null) {
			    returnVal = chooser.showOpenDialog(m_wizard);
			} else {
                returnVal = chooser.showOpenDialog(m_ctwizard);			    
			}
			// Cancel or an error leaves uFile null and the field untouched.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				uFile = file.getPath();
			}

			// The chosen path gets a file: prefix so that normalizeURL in validateData receives a
			// URL. For example, /home/u/news.html becomes file:/home/u/news.html. Any source that
			// is neither the HTML nor the text button is treated as the AOL one.
			if (uFile != null) {
				if (obj == htmlBrowse_button) {
					htmlURL_entry.setText("file:" + uFile);
				} else if (obj == textBrowse_button) {
					textURL_entry.setText("file:" + uFile);
				} else {
					aolURL_entry.setText("file:" + uFile);
				}
			}
		}
	}

	
	/**
	 * Method to correspond to validate data button.
	 * 
	 * @return Whether data are valid.
	 */

	public boolean validateData() {

		// Local Vars
		String value = null;
		Object[] options = null;
		String msg = null;

		// Make sure the fields do not have an old value
		newBroadcast.setLinkEditor(null);

		// HTML Content
		newBroadcast.setHtmlEncoding((String) htmlEncoding_combobox.getSelectedItem());
		// Each encoding is stored as both the send encoding and the source encoding, and
		// remembered in the preferences. This happens before the AOL check below, which decodes
		// the fetched page with the stored AOL encoding. These values stay written even if the
		// method later returns false.
		newBroadcast.setHtmlSourceEncoding((String) htmlEncoding_combobox.getSelectedItem());
		if (m_prefs != null) {
		    m_prefs.setLastHTMLEncoding((String) htmlEncoding_combobox.getSelectedItem());
		}

		// Text Content
		newBroadcast.setTextEncoding((String) textEncoding_combobox.getSelectedItem());
		newBroadcast.setTextSourceEncoding((String) textEncoding_combobox.getSelectedItem());
		if (m_prefs != null) {
		    m_prefs.setLastTextEncoding((String) textEncoding_combobox.getSelectedItem());
		}

		// AOL Content
		newBroadcast.setAolEncoding((String) aolEncoding_combobox.getSelectedItem());
		newBroadcast.setAolSourceEncoding((String) aolEncoding_combobox.getSelectedItem());
		if (m_prefs != null) {
		    m_prefs.setLastAolEncoding((String) aolEncoding_combobox.getSelectedItem());
		}

		// ----------------- //
		// AOL Specific Link //
		// ----------------- //

		if (aolURL_entry.getText().trim().length() > 0) {

			// Local Vars
			URL url = null;
			boolean validated = false;
			int n = 0;

			// The AOL location is normalized, opened through BulkEmailURLAuthenticator, read in
			// full with the chosen AOL encoding and passed to AolActions.aolTagCheck. A failed tag
			// check only warns. Any exception from normalizing, opening or reading shows an
			// exception dialog and rejects the page, leaving the AOL fields unchanged.
			try {
				// Attempt to open file, if cannot.. throw exception so error can be caught
				value = EmailServerClientUtils.normalizeURL(this, aolURL_entry.getText().trim());
				url = new URL(value);
				BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
				String content = BulkEmailUtils.getStreamString(authenticator.openStream(), newBroadcast.getAolEncoding());
				validated = AolActions.aolTagCheck(content);
				// If the AOL tag check fails, then warn about it
				if (!validated) {
					options = new Object[2];
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));
					msg = m_props.getProperty("BadAolWarning.txt");
					n = JOptionPane.showOptionDialog(this, msg, EmailServerClientUtils.warningString(),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
					// Only Yes keeps the page. Closing the dialog returns CLOSED_OPTION (-1),
					// which is not YES_OPTION, so it counts as No.
					if (n != JOptionPane.YES_OPTION) {
						return false;
					}
				}
				// Set URL
				newBroadcast.setAolURL(value);
				// The same normalized value is stored as both URL and source, and remembered for
				// the next broadcast.
				newBroadcast.setAolSource(value);
				if (m_prefs != null) {
				    m_prefs.setLastAolURI(value);
				}

			} catch (Exception ioe) {
				EmailServerClientUtils.postExceptionDialog(this, ioe);
				return false;
			}
		} else {
			// A blank AOL field, which is always the case without AOL 5 support, clears the AOL
			// URL, the AOL source and the remembered URI.
			newBroadcast.setAolURL("");
			newBroadcast.setAolSource("");
			if (m_prefs != null) {
			    m_prefs.setLastAolURI("");
			}
		}

		// ---- //
		// HTML //
		// ---- //

		if (htmlURL_entry.getText().trim().length() > 0) {
			// HTML and text locations are only normalized, not fetched. If normalizeURL returns an
			// empty string, no setter runs, so earlier HTML values in the broadcast and
			// preferences are kept while the method still returns true.
			try {
				value = EmailServerClientUtils.normalizeURL(this, htmlURL_entry.getText().trim());

				if (!value.equals("")) {
					newBroadcast.setHtmlURL(value);
					newBroadcast.setHtmlSource(value);
					if (m_prefs != null) {
					    m_prefs.setLastHTMLURI(value);
					}
				}
			} catch (Exception ioe) {
				EmailServerClientUtils.postExceptionDialog(this, ioe);
				return false;
			}
		} else {
			// An empty HTML field clears the HTML URL, the HTML source and the remembered URI.
			newBroadcast.setHtmlURL("");
			newBroadcast.setHtmlSource("");
			if (m_prefs != null) {
			    m_prefs.setLastHTMLURI("");
			}
		}

		// ---- //
		// Text //
		// ---- //

		if (textURL_entry.getText().trim().length() > 0) {
			// Handled the same way as HTML. Because the AOL and HTML sections run first, an error
			// here returns false after those sections have already been written.
			try {
				value = EmailServerClientUtils.normalizeURL(this, textURL_entry.getText().trim());
				if (!value.equals("")) {
					newBroadcast.setTextURL(value);
					newBroadcast.setTextSource(value);
					if (m_prefs != null) {
					    m_prefs.setLastTextURI(value);
					}
				}
			} catch (Exception ioe) {
				EmailServerClientUtils.postExceptionDialog(this, ioe);
				return false;
			}
		} else {
			// An empty text field clears the text URL, the text source and the remembered URI.
			newBroadcast.setTextURL("");
			newBroadcast.setTextSource("");
			if (m_prefs != null) {
			    m_prefs.setLastTextURI("");
			}
		}

		// Finish
		return true;
	}

	
	/**
	 * Associates a help topic with this window
	 */
	public String getHelpTopic() {
		// The fully qualified class name serves as the help topic key, so renaming or moving the
		// class changes which topic is looked up.
		return this.getClass().getName();
	}
}
