/*
 * Edits the general fields of one ASP provider: name, description, URL and decoder class. The
 * constructor stores the provider, fills the fields from it with defaults for empty values, and
 * lays them out in a three-column grid. A caller checks the input with validateData and then
 * writes it back to the same provider with doOK. doOK does no checks of its own, so it relies on
 * validateData having passed first. Label and message texts come from the shared client
 * properties.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspProvider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The GeneralPanel creates input components to add 
 * an ASP to the system.
 */

public class GeneralPanel extends JPanel
{
	static final private long serialVersionUID = 1L;

	// GUI objects
	private JLabel			 		m_header_label=new JLabel();
	private JLabel					m_name_label=new JLabel();
	private JTextField				m_name_entry=new JTextField();
	private JLabel					m_desc_label=new JLabel();
	private JTextArea				m_desc_entry=new JTextArea();
	private JScrollPane				scrollPane=null;
	private JLabel					m_url_label=new JLabel();
	private JTextField				m_url_entry=new JTextField();
	private JLabel					m_decoder_label=new JLabel();
	private JTextField				m_decoder_entry=new JTextField();

	// Properties
	private Properties 				m_props = EmailServerClientUtils.getProperties();

	/**
	 * Provider whose values fill the fields and which receives them in doOK. When it is null,
	 * initialize leaves the fields empty. doOK writes to it directly, so it must be set before
	 * doOK is called.
	 */
	private AspProvider m_asp=null;

	/**
 	 * Constructor
	 */
	public GeneralPanel(AspProvider ap)
	{
		super();

		m_asp=ap;

		// initialize must run before layoutWidgets because it creates scrollPane, which
		// layoutWidgets adds to the grid.
		initialize();
		layoutWidgets();
	}

	/**
	 * Initializes the GUI objects
	 */
	protected void initialize() {
		m_desc_entry.setLineWrap(true);
		m_desc_entry.setWrapStyleWord(true);

		scrollPane=new JScrollPane(m_desc_entry);
		scrollPane.setPreferredSize(new Dimension(200, 100));
		
		// Each label text is looked up in the client properties; a missing key gives a null text
		// and an empty label.
		m_header_label.setText(m_props.getProperty("AspProviderDefinitionGeneral.txt"));
		m_name_label.setText(m_props.getProperty("GeneralName.txt"));
		m_desc_label.setText(m_props.getProperty("GeneralDesc.txt"));
		m_url_label.setText(m_props.getProperty("URL.txt"));
		m_decoder_label.setText(m_props.getProperty("Decoder.txt"));

		// set up state from the ASP provider
		if (m_asp!=null) {
			try {
				// A blank or whitespace-only name is replaced by a default from the properties.
				// The text is selected so the first keystroke replaces it.
				if (m_asp.getName().trim().length() == 0) {
					m_name_entry.setText(m_props.getProperty("AspNameDefault.txt")); 

					m_name_entry.selectAll();
					
					try {
						// Focus is requested through the event queue, so the request runs after
						// the constructor returns and the panel has been placed in a window.
						// Requesting it during construction, before the field is shown, would not
						// move focus.
						SwingUtilities.invokeLater(new Runnable()
						{ public void run() { m_name_entry.requestFocus(); } });
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					m_name_entry.setText(m_asp.getName());
				}
	
				// Unlike the name, the description, URL and decoder checks use the untrimmed
				// length, so a value made only of spaces is shown as it is.
				if (m_asp.getDesc().length() == 0) {
					m_desc_entry.setText(m_props.getProperty("SampleDesc.txt")); 
				} else {
					m_desc_entry.setText(m_asp.getDesc());
				}

				if (m_asp.getUrl().length() == 0) {
					// An empty URL starts as the scheme prefix for the user to complete.
					m_url_entry.setText("http://"); 
				} else {
					m_url_entry.setText(m_asp.getUrl());
				}
	
				if (m_asp.getDecoderClass().length() == 0) {
					m_decoder_entry.setText("AspResponseDecoder"); 
				} else {
					m_decoder_entry.setText(m_asp.getDecoderClass());
				}
			} catch(Exception e) {
				// If a provider getter throws, the trace is printed. Fields set before the failure
				// keep their values and the rest stay empty.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lays out the widgets
	 */
	protected void layoutWidgets()
	{
		int row=0;					// Current row (GridBag row)
		// Entries get weight 10 against 1 for labels, so most extra width goes to the entry
		// columns.
		int heavy=10;				// Heavy-weight relative to other expanding cols
		int sideMargins=30;			// Common column margins

    	GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());

		// Header label
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		// The header spans all three columns. Every later row puts its label in column 0 and its
		// entry across columns 1 and 2.
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, sideMargins, 0, sideMargins);
		add(m_header_label, c);
		++row;


		// Name label
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, sideMargins, 0, 10);
		add(m_name_label, c);

		// Name entry
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weightx = heavy;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, sideMargins);
		add(m_name_entry, c);
		++row;

		// Description label
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, sideMargins, 0, 10);
		add(m_desc_label, c);

		// Description area
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;

		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, sideMargins);
		add(scrollPane, c);
		++row;

		// Url label
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, sideMargins, 0, 10);
		add(m_url_label, c);

		// Url entry
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, sideMargins);
		add(m_url_entry, c);
		++row;

		// Decoder label
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// The bottom inset of 30 on the last row leaves space below the form.
		c.insets = new Insets(0, sideMargins, 30, 10);
		add(m_decoder_label, c);

		// Decoder entry
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 30, sideMargins);
		add(m_decoder_entry, c);
	}


	/**
	 * Checks name, description and URL in that order and stops at the first failure, showing one
	 * error dialog and returning false. The URL must parse as a java.net.URL after trimming, so
	 * text with no scheme, such as a bare host name, fails. The decoder field is not checked.
	 */
	public boolean validateData() 
	{
		if (m_name_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyASPname.txt"), 
				m_props.getProperty("NameIsRequired.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (m_desc_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyASPdesc.txt"), 
				m_props.getProperty("DescIsRequired.txt"), JOptionPane.ERROR_MESSAGE);

			return false;
		}

		if (m_url_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyASPurl.txt"), 
				m_props.getProperty("UrlIsRequired.txt"), JOptionPane.ERROR_MESSAGE);

			return false;
		}
		
		try {
			new URL(m_url_entry.getText().trim());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyValidUrl.txt"), 
				m_props.getProperty("UrlInvalid.txt"), JOptionPane.ERROR_MESSAGE);

			return false;
		}

		return true;
	}


	public boolean doOK() 
	{
		try {
			m_asp.setName(m_name_entry.getText().trim());
	
			// A description without an <html> tag gets one prepended, so 'Daily mail' becomes
			// '<html>Daily mail'. That case stores the untrimmed field text, while text already
			// holding the tag is stored trimmed.
			if (m_desc_entry.getText().trim().indexOf("<html>") == -1) {
				m_asp.setDesc("<html>" + m_desc_entry.getText());
			} else {
				m_asp.setDesc(m_desc_entry.getText().trim());
			}

			m_asp.setUrl(m_url_entry.getText().trim());
			m_asp.setDecoderClass(m_decoder_entry.getText().trim());

		} catch (Exception e) { e.printStackTrace(); return false; }

		// Returns false if a setter threw. The error is printed.
		return true;
	}
}
