/*
 * Collects the HTML, plain-text and Aol content sources for a broadcast wizard page, each as a URL
 * or file path plus a character encoding. Each constructor stores its owning wizard (the other
 * wizard field stays null), the server handle, preferences and the shared NewBroadcastInfo, then
 * calls initialize and layoutWidgets in that order, because layout places the widgets initialize
 * creates. The browse buttons go through actionPerformed to a file chooser, a browser, or a browse
 * class named by the server and loaded by reflection. validateData copies the choices into the
 * broadcast and preferences, fetching the Aol and HTML content to check it, and getConditionState
 * picks the next wizard branch from what was stored.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.aol.AolActions;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 *BroadcastWizard panel for entering dynamic content information 
 */
public class DynamicContent1Panel
	extends WAPropertyTab
    implements ActionListener, NewBroadcastInfoChangeListener
{
	
    private static final long serialVersionUID = 1L;
	// UI stuff
	private WAPanel m_panel;
    private JLabel m_header;
    private JSeparator m_separator;
	private JLabel m_htmlURL;
	// HTML source (file) name
	private SmartComboBox htmlURL_entry;							//!<Entry field for specifying the HTML URL name
    private JButton htmlBrowse_button;
	private JLabel m_htmlEncoding;
	private JComboBox htmlEncoding_combobox;						//!<Combo box for specifying the HTML encoding
    	
    private JLabel m_textURL;
    // text source (file) name
	private SmartComboBox textURL_entry;							//!<Entry field for specifying the Text URL name
    private JButton textBrowse_button;
	private JLabel m_textEncoding;
	//Combo box for specifying the text encoding
	private JComboBox textEncoding_combobox;
	
	private JLabel m_aolEncoding;
	//Combo box for specifying the aol encoding
	private JComboBox aolEncoding_combobox;

    //Entry field for specifying the AOL URL name	
	private SmartComboBox aolURL_entry;
    private JLabel m_aolURL;
	private JButton aolBrowse_button;
	/**
	 * Server handle read for the flags Aol5Supported, EncodingChoices, AllowAllEncodings,
	 * AltBrowseClass and AppIdCorrelationClass, and used for HTML validation.
	 */
	private BulkEmailServer m_emailServer;
	
	private Properties m_props;                 //!< cached properties for localization

	// Data from/to wizard       
	private NewBroadcastInfo newBroadcast = null;
	/**
	 * Set only by the BroadcastWizard constructor; null when the panel belongs to a content
	 * wizard, and the methods below branch on that.
	 */
	private BroadcastWizard m_wizard = null;
	/**
	 * May be null, so every preference read or write is guarded; without it encodings start at
	 * UTF-8, and outside the content wizard the URL fields start empty.
	 */
	private WizardPreferences m_prefs;
	/**
	 * Set only by the content-wizard constructor; its broadcast prefills the fields in initialize.
	 */
	private NewBroadcastContentWizard m_ctwizard = null;
	/**
	 * Content editor of the content wizard, used as the file chooser's parent when m_wizard is
	 * null.
	 */
	private ContentEditor m_ce = null;
	/**
	 * Read once in initialize; when false the Aol box is not laid out and its URL field is
	 * emptied, so validateData stores an empty Aol source.
	 */
	private Boolean m_aol5;

    /**
     * Constructs a new <code>DynamicContent1Panel</code>.
     * @param wizard the wizard this Panel is in
     */
	public DynamicContent1Panel(BroadcastWizard wizard)
    {
		// Every field that initialize reads must be assigned before it is called.
		m_wizard = wizard;
		m_emailServer=wizard.getBulkEmailServer();
    	m_prefs = wizard.getWizardPreferences();
		m_props = EmailServerClientUtils.getProperties();
		newBroadcast = wizard.getNewBroadcast();
		// Widgets are built synchronously on the constructing thread, so the panel's fields are
		// set before the constructor returns.
		initialize();
		layoutWidgets();
    }

    /**
     * Constructs a new <code>DynamicContent1Panel</code>.
     * @param ctwizard the content wizard this Panel is in
     */
	public DynamicContent1Panel(NewBroadcastContentWizard ctwizard)
    {
		// m_ce is fetched here so the file chooser has a parent in this mode.
		m_ctwizard = ctwizard;
		m_ce = ctwizard.getContentEditor();
		m_emailServer=ctwizard.getServer();
		m_props = EmailServerClientUtils.getProperties();
		newBroadcast = ctwizard.getNewBroadcast();
    	m_prefs = ctwizard.getWizardPreferences();
		initialize();
		layoutWidgets();
    }

    /**
     * Does UI setup work.
     */
	protected void initialize()
    {
    	// Read first because the end of this method and all of layoutWidgets branch on it.
    	m_aol5 = ServerProperties.getBoolean(m_emailServer, "Aol5Supported");
    	// The owning wizard's group name prefixes the history keys of the three URL boxes, so each
    	// group keeps its own entries; group "news" gives "news_html", "news_text" and "news_aol".
    	// Any exception while reading the name leaves the default.
    	String rememberKeyBase = "sem_wizard";
    	try
    	{
	    	if (m_ctwizard != null)
	    		rememberKeyBase = m_ctwizard.getInitializedGroup().getName();
	    	else
	    		rememberKeyBase = m_wizard.getInitializedGroup().getName();
    	}
    	catch(Exception e){}
    	
    	// A group with no name also falls back to the default prefix.
    	if (rememberKeyBase == null)
    		rememberKeyBase = "sem_wizard";
   		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("DynamicContent.txt"));
		m_header.setPreferredSize(new Dimension(500, 100));
		m_separator = new JSeparator();
		m_htmlURL = new JLabel(m_props.getProperty("URL.txt"));
		htmlURL_entry = new SmartComboBox(rememberKeyBase + "_html", -1);
		// Only the default height is kept; all three URL boxes share a 300-pixel width and this
		// height.
		Dimension d = htmlURL_entry.getPreferredSize();
		htmlURL_entry.setPreferredSize(new Dimension(300, d.height));
    	htmlBrowse_button = new JButton(m_props.getProperty("Browse.txt"));
		m_htmlEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
		htmlEncoding_combobox = new JComboBox();
		m_textURL = new JLabel(m_props.getProperty("URL.txt"));
		textURL_entry = new SmartComboBox(rememberKeyBase + "_text", -1);
		textURL_entry.setPreferredSize(new Dimension(300, d.height));
    	textBrowse_button = new JButton(m_props.getProperty("Browse.txt"));
		m_textEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
		textEncoding_combobox = new JComboBox();
        m_aolURL = new JLabel(m_props.getProperty("URL.txt"));
		aolURL_entry = new SmartComboBox(rememberKeyBase + "_aol", -1);
		aolURL_entry.setPreferredSize(new Dimension(300, d.height));
	    aolBrowse_button = new JButton(m_props.getProperty("Browse.txt"));
		m_aolEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
		aolEncoding_combobox = new JComboBox();

		
    	// Each encoding box is preselected with UTF-8 unless preferences hold the last choice for
    	// that content type; the choices offered come from the server's EncodingChoices property
    	// and AllowAllEncodings flag.
    	String textEncoding = "UTF-8";
    	if (m_prefs != null)
    		textEncoding = m_prefs.getLastTextEncoding();
    	EmailServerClientUtils.populateEncodingCombobox(textEncoding_combobox,
    													textEncoding,
    													ServerProperties.getProperty(m_emailServer,"EncodingChoices",null),
    													ServerProperties.getBoolean(m_emailServer,"AllowAllEncodings"));
    	
    	String htmlEncoding = "UTF-8";
    	if (m_prefs != null)
    		htmlEncoding = m_prefs.getLastHTMLEncoding();
    	EmailServerClientUtils.populateEncodingCombobox(htmlEncoding_combobox,
    													htmlEncoding,
    													ServerProperties.getProperty(m_emailServer,"EncodingChoices",null),
    													ServerProperties.getBoolean(m_emailServer,"AllowAllEncodings"));
    	
    	String aolEncoding = "UTF-8";
    	if (m_prefs != null)
    		aolEncoding = m_prefs.getLastAolEncoding();
    	EmailServerClientUtils.populateEncodingCombobox(aolEncoding_combobox,
    													aolEncoding,
    													ServerProperties.getProperty(m_emailServer,"EncodingChoices",null),
    													ServerProperties.getBoolean(m_emailServer,"AllowAllEncodings"));
    	
        // One listener serves all three buttons; actionPerformed tells them apart by event source.
        aolBrowse_button.addActionListener(this);
        htmlBrowse_button.addActionListener(this);
        textBrowse_button.addActionListener(this);
        
        // In the content wizard the fields show the broadcast being edited, and its encodings
        // replace the preference-based selections made above; otherwise only the last URLs are
        // restored from preferences and the encodings stay as selected.
        if(m_ctwizard != null){
			htmlURL_entry.setText(m_ctwizard.getBroadcast().getHtmlSource());
			htmlEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getHtmlSourceEncoding());    	
			
			textURL_entry.setText(m_ctwizard.getBroadcast().getTextSource());
			textEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getTextSourceEncoding());
			
			aolURL_entry.setText(m_ctwizard.getBroadcast().getAolSource());
			aolEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getAolSourceEncoding());
        }
	else if (m_prefs != null)
	{
	    htmlURL_entry.setText(m_prefs.getLastHTMLURL());
    
        textURL_entry.setText(m_prefs.getLastTextURL());
        
        aolURL_entry.setText(m_prefs.getLastAolURL());
	}
	    // Selecting the whole prefilled text lets typing replace it; a 20-character URL gets the
	    // selection 0 to 20.
	    if (htmlURL_entry.getText() != null)
	    {
	    	htmlURL_entry.setSelectionStart(0);
	    	htmlURL_entry.setSelectionEnd(htmlURL_entry.getText().length());
	    }
	    if (textURL_entry.getText() != null)
	    {
	    	textURL_entry.setSelectionStart(0);
	    	textURL_entry.setSelectionEnd(textURL_entry.getText().length());
	    }
	    if (aolURL_entry.getText() != null)
	    {
	    	aolURL_entry.setSelectionStart(0);
	    	aolURL_entry.setSelectionEnd(aolURL_entry.getText().length());
	    }
	    
	    // Runs after the prefill, so a remembered Aol URL is discarded when the server lacks Aol
	    // support.
	    if (!m_aol5)
	    {
		    aolURL_entry.setText("");
	    }
    }

    /**
     * Populates panel with UI widgets.
     */
	protected void layoutWidgets()
    {
		// One etched border is shared by the titled borders of the content boxes.
		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

		// One constraints object is reused for every add; GridBagLayout copies constraints when a
		// component is added, so each add must set again every field it relies on.
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());

		// weightx is set only here and carries over to every later add; the outer grid uses row 0
		// for the header, 1 for the separator, 2 for HTML, 3 for text and 4 for Aol.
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
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		// Inside each content box, row 0 holds the label, URL field and Browse button in columns 0
		// to 2, and row 1 holds the encoding label and combo box in columns 0 and 1.
		JPanel htmlPanel = new JPanel();
		htmlPanel.setLayout(new GridBagLayout());
		Border modeBorder = BorderFactory.createTitledBorder(etched,m_props.getProperty("HTMLContentText.txt"));
		htmlPanel.setBorder(modeBorder);
		int row = 0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		htmlPanel.add(m_htmlURL,c);
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		htmlPanel.add(htmlURL_entry,c);
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		htmlPanel.add(htmlBrowse_button,c);
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		htmlPanel.add(m_htmlEncoding,c);
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		htmlPanel.add(htmlEncoding_combobox,c);
		
		// The box spans all three outer columns and fills both directions.
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(htmlPanel, c);

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new GridBagLayout());
		modeBorder = BorderFactory.createTitledBorder(etched,m_props.getProperty("TextContentText.txt"));
		textPanel.setBorder(modeBorder);
		row = 0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		textPanel.add(m_textURL,c);
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		textPanel.add(textURL_entry,c);
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		textPanel.add(textBrowse_button,c);
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		textPanel.add(m_textEncoding,c);
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 0);
		textPanel.add(textEncoding_combobox,c);
		
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(textPanel, c);
		

		// The Aol widgets exist in every case, so other methods can read them, but they are shown
		// only when the server supports Aol content.
		if (m_aol5)
		{

			JPanel aolPanel = new JPanel();
			aolPanel.setLayout(new GridBagLayout());
			modeBorder = BorderFactory.createTitledBorder(etched,m_props.getProperty("AOLContentText.txt"));
			aolPanel.setBorder(modeBorder);
			row = 0;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets(5, 0, 5, 0);
			aolPanel.add(m_aolURL,c);
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 0);
			aolPanel.add(aolURL_entry,c);
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets(5, 0, 5, 0);
			aolPanel.add(aolBrowse_button,c);
			row++;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets(5, 0, 5, 0);
			aolPanel.add(m_aolEncoding,c);
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 0);
			aolPanel.add(aolEncoding_combobox,c);
			
			c.gridx = 0;
			c.gridy = 4;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 0, 5, 0);
			m_panel.add(aolPanel, c);
		}

		this.add(m_panel);
    }
    
    /**
     * Handles "activate" events from the HTML/text/AOL content browse buttons.
     * Shift opens the current URL in a browser, Ctrl uses the alternate browse class.
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e)
    {
    	// Only the three browse buttons are handled; any other source does nothing.
    	Object obj = e.getSource();
    	boolean host_dialog = false;
    	String uFile = null;
    	if (obj == htmlBrowse_button || obj == textBrowse_button || obj == aolBrowse_button)
    	{
    		// Shift-click opens the text of the matching field in a browser and, in the broadcast
    		// wizard, sends the wizard window behind others; if opening fails the error is shown
    		// and handling falls through to the checks below.
    		if ((e.getModifiers() & ActionEvent.SHIFT_MASK) > 0)
    		{
    			try
    			{
    				String url = null;
    				if (obj == htmlBrowse_button)
    					url = htmlURL_entry.getText();
    				else if (obj == textBrowse_button)
    					url = textURL_entry.getText();
    				else
    					url = aolURL_entry.getText();
    				ContentEditorActions.openInBrowser(url);
    				if (this.m_wizard != null)
    					this.m_wizard.toBack();
    				return;
    			} catch (Exception ex)
    			{
    				EmailServerClientUtils.postExceptionDialog(this, ex);
    			}
    		}
    		
    		// Ctrl-click hands browsing to the class named by the server property AltBrowseClass;
    		// with no such property the normal file chooser is used.
    		if ((e.getModifiers() & ActionEvent.CTRL_MASK) > 0)
    		{
    			String bclass = ServerProperties.getProperty(m_emailServer, "AltBrowseClass", null);
    			if (bclass != null)
    			{
    				doAltBrowseButton(e, bclass);
    				return;
    			}
    		}
    		
    		if (!host_dialog)
    		{
    			int returnVal = 0;
    			// The chooser is modal over the broadcast wizard or, in the content wizard, over
    			// its content editor; only an approved choice sets uFile, to the file's full path.
    			JFileChooser chooser = new ClientFileChooser(this);
    			if (m_wizard != null)
    				returnVal = chooser.showOpenDialog(m_wizard);
    			else if (m_ctwizard != null)
    				returnVal = chooser.showOpenDialog(m_ce);
    			if (returnVal == JFileChooser.APPROVE_OPTION)
    			{
    				File file = chooser.getSelectedFile();
    				uFile = file.getPath();
    			}
    		}
    		else
    		{
    			JFrame f = EmailServerClientUtils.getParentFrame(this);
    			System.out.println(f);
    			FileDialog fd = new FileDialog(f, "Open...",FileDialog.LOAD);
    			EmailServerClientUtils.centerDialog(fd);
    			fd.show();
    			uFile = fd.getFile();
    		}
    		// A cancelled dialog leaves uFile null and the field unchanged; otherwise the path
    		// replaces the text of the field whose button was pressed.
    		if (uFile != null)
    		{
    			if (obj == htmlBrowse_button)
    				htmlURL_entry.setText(uFile);
    			else if (obj == textBrowse_button)
    				textURL_entry.setText(uFile);
    			else
    				aolURL_entry.setText(uFile);
    		}
    	}
    }

    /**
     * Saves user selections in broadcast and preferences.
     * @return true if the data is valid, false if the action should be canceled
     */
	@Override
	public boolean validateData()
    {
		// Done on every validation, even one that later returns false.
		newBroadcast.setLinkEditor(null);
		// Each encoding is stored twice on the broadcast, as content and source encoding, and
		// saved to preferences; this happens before any URL check, so encodings persist even when
		// the page is rejected.
		newBroadcast.setHtmlEncoding((String)htmlEncoding_combobox.getSelectedItem());
		newBroadcast.setHtmlSourceEncoding((String)htmlEncoding_combobox.getSelectedItem());
		if (m_prefs != null)
			m_prefs.setLastHTMLEncoding((String)htmlEncoding_combobox.getSelectedItem());
		
		newBroadcast.setTextEncoding((String)textEncoding_combobox.getSelectedItem());
		newBroadcast.setTextSourceEncoding((String)textEncoding_combobox.getSelectedItem());
		if (m_prefs != null)
			m_prefs.setLastTextEncoding((String)textEncoding_combobox.getSelectedItem());		
		
		newBroadcast.setAolEncoding((String)aolEncoding_combobox.getSelectedItem());
		newBroadcast.setAolSourceEncoding((String)aolEncoding_combobox.getSelectedItem());
		if (m_prefs != null)
			m_prefs.setLastAolEncoding((String)aolEncoding_combobox.getSelectedItem());
		
		// For a non-blank Aol entry the value is normalized, fetched through the URL
		// authenticator, decoded with the Aol encoding just stored and checked by aolTagCheck; if
		// the check fails the user must answer Yes to continue, and any other answer rejects the
		// page.
		if (aolURL_entry.getText().trim().length() > 0)
		{
			try
			{
			String value = EmailServerClientUtils.normalizeURL(this,aolURL_entry.getText().trim());
			// An empty normalized value skips the fetch, and the broadcast's Aol fields keep their
			// previous values.
			if (! value.equals("" ))
			{
		        URL url = new URL(value);
			    BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
			    String content = BulkEmailUtils.getStreamString(authenticator.openStream(),newBroadcast.getAolEncoding());
			    boolean validated = AolActions.aolTagCheck(content);


			    if (!validated)
			    {
					Object[] options = new Object[2];
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));
					String msg = m_props.getProperty("BadAolWarning.txt");
					int n = JOptionPane.showOptionDialog(this,msg,EmailServerClientUtils.warningString(),
														 JOptionPane.YES_NO_OPTION,
														 JOptionPane.WARNING_MESSAGE,
														 null,
														 options,
														 options[0]);
					if (n != JOptionPane.YES_OPTION)
						return false;
			    }

				// The field is rewritten with the normalized value so it shows what was stored.
				newBroadcast.setAolURL(value);
				newBroadcast.setAolSource(value);
				aolURL_entry.setText(value);
				if (m_prefs != null)
					m_prefs.setLastAolURI(value);
			}
			}
			catch (Exception ioe)
			{
				// Any failure, such as a malformed URL or an unreadable stream, is shown and keeps
				// the wizard on this page.
				EmailServerClientUtils.postExceptionDialog(this,ioe);
				return false;
			}

		}
		else
		{
			// A blank entry clears the Aol source on the broadcast and in preferences.
			newBroadcast.setAolURL("");
		    newBroadcast.setAolSource("");
			if (m_prefs != null)
				m_prefs.setLastAolURI("");
		}
		
		// An HTML name not ending in .htm or .html, compared case-insensitively, needs the user's
		// Yes to continue; "page.HTML" passes without a prompt, "page.php" prompts.
		String htmlFileName = htmlURL_entry.getText().trim();
		if (htmlFileName.length() > 0)
		{
			if (!htmlFileName.toUpperCase().endsWith(".HTM") && !htmlFileName.toUpperCase().endsWith(".HTML") )
			{
				Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
				String msg = m_props.getProperty("BadHtmlExt.txt");
				int n = JOptionPane.showOptionDialog(this,msg,EmailServerClientUtils.warningString(),
													 JOptionPane.YES_NO_OPTION,
													 JOptionPane.WARNING_MESSAGE,
													 null,
													 options,
													 options[0]);
				if (n != JOptionPane.YES_OPTION)
					return false;
			}

			try
			{
				// The content is streamed to the server's validateBroadcastHTML, decoded with the
				// HTML encoding set above; a validation error is shown and rejects the page.
				String value = EmailServerClientUtils.normalizeURL(this,htmlFileName);
			    URL u = new URL(value);
				BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
				BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(authenticator.openStream(),newBroadcast.getHtmlEncoding());
				try
				{
					m_emailServer.validateBroadcastHTML(r);
				}
				catch (Exception ve)
				{
					EmailServerClientUtils.postExceptionDialog(this,ve);
					return false;
				}
				// The normalized URL reaches the broadcast, the field and preferences only after
				// server validation has passed.
				if (! value.equals("" ))
				{
					newBroadcast.setHtmlURL(value);
					newBroadcast.setHtmlSource(value);
					htmlURL_entry.setText(value);
					if (m_prefs != null)
						m_prefs.setLastHTMLURI(value);
				}

			}
			catch (Exception ioe)
			{
				EmailServerClientUtils.postExceptionDialog(this,ioe);
				return false;
			}
		}
		else
		{
			newBroadcast.setHtmlURL("");
			newBroadcast.setHtmlSource("");
			if (m_prefs != null)
				m_prefs.setLastHTMLURI("");
		}
			
		// Only a .txt ending passes silently; unlike HTML and Aol, text content is normalized but
		// not fetched or validated here.
		String textFileName = textURL_entry.getText().trim();
		if (textFileName.length() > 0)
		{
			if (!textFileName.toUpperCase().endsWith(".TXT") )
			{
				Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
				String msg = m_props.getProperty("BadTxtExt.txt");
				int n = JOptionPane.showOptionDialog(this,msg,EmailServerClientUtils.warningString(),
													 JOptionPane.YES_NO_OPTION,
													 JOptionPane.WARNING_MESSAGE,
													 null,
													 options,
													 options[0]);
				if (n != JOptionPane.YES_OPTION)
					return false;
			}

			try
			{

				String value = EmailServerClientUtils.normalizeURL(this,textFileName);
				if (! value.equals("" ))
				{
					newBroadcast.setTextURL(value);
					newBroadcast.setTextSource(value);
					textURL_entry.setText(value);
					if (m_prefs != null)
						m_prefs.setLastTextURI(value);
				}
			}
			catch (Exception ioe)
			{
				// On failure the field is reset to the last text URL from preferences before the
				// page is rejected.
				EmailServerClientUtils.postExceptionDialog(this,ioe);
				if (m_prefs != null)
					textURL_entry.setText(m_prefs.getLastTextURL());
				return false;
			}
		}
		else
		{
			newBroadcast.setTextURL("");
			newBroadcast.setTextSource("");
			if (m_prefs != null)
				m_prefs.setLastTextURI("");
		}
		// Reached only when all three sources pass, so a rejected page never calls saveText.
		htmlURL_entry.saveText();
		textURL_entry.saveText();
		aolURL_entry.saveText();
        return true;
    }

    /**
	 * Handles "next" button pressed on the wizard form
	 */ 
    @Override
    public void onNext()
    {
    	// Tells the owning wizard's listeners that this page's content settings changed.
    	if (m_wizard != null)
    		m_wizard.fireNewBroadcastChangedListener("DynamicContent1");
    	else if (m_ctwizard != null)
    		m_ctwizard.fireNewBroadcastChangedListener("DynamicContent1");
    }

    /**
     * Implements getHelpTopic() from WAPropertyTab
     * @return The resources key for the default help
     */
	@Override
	public String getHelpTopic()
	{
		// The fully qualified class name is the help key, so each subclass gets its own key.
		return getClass().getName();
	}

    /**
     * public String getConditionState()
     * Get multi-pane wizard state
     * @return String of alternative to jump to next
     */
	public String getConditionState()
	{
    	// DynamicContent3 listeners are notified before the branch is chosen. The result is "html"
    	// for any non-blank HTML source; otherwise "text" or "aol" when that content has trackable
    	// links, checked in that order; otherwise "no_html". A blank HTML source with trackable
    	// text links gives "text".
    	if (m_wizard != null)
    		m_wizard.fireNewBroadcastChangedListener("DynamicContent3");
    	else
    		m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
    	
    	if (newBroadcast.getHtmlSource() != null && newBroadcast.getHtmlSource().trim().length() != 0)
    		return "html";
    	else if (newBroadcast.hasTrackableTextLinks())
    		return "text";
    	else if (newBroadcast.hasTrackableAolLinks())
    		return "aol";
    	else
    		return "no_html";
	}

	/**
	 * Reacts only to the update key "appid", compared case-insensitively; every other key is
	 * ignored.
	 */
	public void onNewBroadcastUpdated(String updatedPart)
    {
		if (updatedPart.equalsIgnoreCase("appid"))
		{
			try
			{
				// Without an AppIdCorrelationClass property the method does nothing.
				String c = ServerProperties.getProperty(m_emailServer, "AppIdCorrelationClass", null);
				BulkEmailServer server = null;
				if (c != null)
				{
					if (m_wizard != null)
						server = m_wizard.getBulkEmailServer();
					else server = m_ctwizard.getServer();
					// correlateContent on that class is called through the server with a single
					// Object parameter, the broadcast, which is first made serializable for
					// transfer.
					Vector sig = new Vector();
					Vector parms = new Vector();
					sig.add(Object.class);
					parms.add(newBroadcast);
					newBroadcast.insureSerializable();
					NewBroadcastInfo massaged = (NewBroadcastInfo)server.invokeRemoteMethod(c, "correlateContent", sig, parms);
					// A non-null result overwrites the three URL fields and encodings and copies
					// the subject, sender, reply-to, database and login values onto the broadcast;
					// the URLs reach the broadcast only at the next validateData.
					if (massaged != null)
					{
						htmlURL_entry.setText(massaged.getHtmlSource());
						htmlEncoding_combobox.setSelectedItem(massaged.getHtmlSourceEncoding());    	
						
						textURL_entry.setText(massaged.getTextSource());
						textEncoding_combobox.setSelectedItem(massaged.getTextSourceEncoding());
						
						aolURL_entry.setText(massaged.getAolSource());
						aolEncoding_combobox.setSelectedItem(massaged.getAolSourceEncoding());
						
						newBroadcast.setSubject(massaged.getSubject());
						newBroadcast.setFrom(massaged.getFrom());
						newBroadcast.setReplyTo(massaged.getReplyTo());
						newBroadcast.setJDBCdriver(massaged.getJDBCdriver());
						newBroadcast.setJDBCURI(massaged.getJDBCURI());
						newBroadcast.setJDBCtable(massaged.getJDBCtable());
						newBroadcast.setUserID(massaged.getUserID());
						newBroadcast.setPassword(massaged.getPassword());

						// Only the broadcast wizard is told about the changed header values.
						if (m_wizard != null)
							m_wizard.fireNewBroadcastChangedListener("appid_header");
					}
				}
				
			}	
			catch (Exception e)
			{
				// A failed remote call is reported in a dialog and leaves the fields unchanged.
				EmailServerClientUtils.postExceptionDialog(this, e);
			}
		}

    }

    /**
     * Loads the named class through the system class loader and calls its static
     * browseContent(Component, String, Object) with this panel, a content type chosen by button
     * and the broadcast. A non-null result means the browse class updated the broadcast, so all
     * three URL fields and encodings are reloaded from it; the returned string itself is not
     * stored. Any failure, including a missing class or method, is shown in a dialog.
     */
    private void doAltBrowseButton(ActionEvent e, String bclass)
    {
		try
		{
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			Class listerClass = loader.loadClass(bclass);
			Class[] partypes = new Class[3];
			partypes[0] = Component.class;
			partypes[1] = String.class;
			partypes[2] = Object.class;
			// The HTML button keeps "text/html"; the text button gives "text/plain" and the Aol
			// button "text/x-aol".
			String ct="text/html";  
	    	if (e.getSource() == textBrowse_button)
	    		ct = "text/plain";
	    	else if (e.getSource() == aolBrowse_button)
	    		ct = "text/x-aol";
			Method meth = listerClass.getMethod("browseContent", partypes);
			Object[] arglist = new Object[3];
			arglist[0] = this;
			arglist[1] = ct;
			arglist[2] = newBroadcast;
			String url = (String)meth.invoke(null, arglist);
			if (url != null)
			{
		    	htmlURL_entry.setText(newBroadcast.getHtmlSource());
		    	htmlEncoding_combobox.setSelectedItem(newBroadcast.getHtmlSourceEncoding());    	
		    	
		    	textURL_entry.setText(newBroadcast.getTextSource());
		    	textEncoding_combobox.setSelectedItem(newBroadcast.getTextSourceEncoding());
		    	
		    	aolURL_entry.setText(newBroadcast.getAolSource());
		    	aolEncoding_combobox.setSelectedItem(newBroadcast.getAolSourceEncoding());
			}
		} catch (Exception ex)
		{
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
    }
}
