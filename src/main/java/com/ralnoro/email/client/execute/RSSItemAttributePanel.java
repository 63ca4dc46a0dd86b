/*
 * Collects the title and description of a feed item in a wizard tab. Both fields start with the
 * broadcast's name and description. validateData accepts them only when neither is blank and then
 * stores their trimmed values in the wizard's ExecuteInfo.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** 
 * <B>RSSItemAttributePanel</b> set the name/description of the xml feed item itself.
 *
 */
public class RSSItemAttributePanel extends WAPropertyTab
{
	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;
	private JLabel  m_header;

	private JSeparator m_separator;

	// widgets
	private JLabel m_title;
	private JTextField title_entry;

	private JLabel m_desc;
	private JTextArea desc_entry;
	private JScrollPane scrollPane;

	private BulkEmailBroadcast m_broadcast = null;
	private Properties m_props;
	/**
	 * Shared with the wizard; validateData writes the accepted title and description into it.
	 */
	private ExecuteInfo executeInfo;

	private ExecuteWizard m_wizard = null;

	/**
	 * The wizard's ExecuteInfo is fetched here, so a wizard has to be passed in.
	 */
	public RSSItemAttributePanel(ExecuteWizard wizard, BulkEmailBroadcast broadcast)
	{
		m_wizard = wizard;
		m_broadcast = broadcast;
		executeInfo = wizard.getExecuteInfo();
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
	}

	protected void initialize()
	{
		// The header key depends on whether a wizard is set: ExecuteFeedItemHeader.txt with one,
		// FeedItemHeader.txt without.
		if ( m_wizard != null ) m_header = new JLabel( m_props.getProperty("ExecuteFeedItemHeader.txt") );
		else                    m_header = new JLabel( m_props.getProperty("FeedItemHeader.txt") );
		m_header.setPreferredSize( new Dimension(500,90) );

		m_title = new JLabel( m_props.getProperty("FeedTitle.txt") );
		m_desc = new JLabel( m_props.getProperty("FeedDesc.txt") );
		m_separator = new JSeparator();

		title_entry = new JTextField();

		desc_entry = new JTextArea();
		// Wraps the description at word boundaries, so only the vertical scroll bar is needed.
		desc_entry.setLineWrap(true);
		desc_entry.setWrapStyleWord(true);
		scrollPane = new JScrollPane(desc_entry);
		scrollPane.setPreferredSize( new Dimension(200,100) );

		// load initial values
		title_entry.setText( m_broadcast.getName() );
		// With the title set just above, unchanged prefilled values pass validation when the
		// broadcast's name and description are not blank.
		desc_entry.setText( m_broadcast.getDesc() );

		m_panel = new WAPanel();
	}

	/**
	 * Stacks six rows, each spanning three grid columns with 10-pixel side insets: header,
	 * separator, title label, title field, description label, description area.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();
 
		int row = 0;

		m_panel.setLayout( new GridBagLayout() );

		c.weightx = 1.0;
		c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.NONE; c.insets = new Insets(5,10,5,10); m_panel.add( m_header, c );
		row++;

		c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(5,10,5,10); m_panel.add( m_separator, c );
		row++;

		c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.VERTICAL; c.insets = new Insets(5,10,5,10); m_panel.add( m_title, c );
		row++;
		c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(5,10,5,10); m_panel.add( title_entry, c );
		row++;
		c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.VERTICAL; c.insets = new Insets(5,10,5,10); m_panel.add( m_desc, c );
		row++;
		c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(5,10,5,10); m_panel.add( scrollPane, c );

		add( m_panel );
	}

	public boolean validateData()
	{
		// The title is checked first. If it is blank, only its error is shown and the description
		// is not checked.
		if ( title_entry.getText().trim().length() == 0 )
		{
			JOptionPane.showMessageDialog( this
										 , m_props.getProperty("TitleRequired.txt")
										 , m_props.getProperty("TitleReq.txt")
										 , JOptionPane.ERROR_MESSAGE
									     );
			return false;
		}
		if ( desc_entry.getText().trim().length() == 0 )
		{
			JOptionPane.showMessageDialog( this
										 , m_props.getProperty("DescRequired.txt")
										 , m_props.getProperty("DescReq.txt")
										 , JOptionPane.ERROR_MESSAGE
									     );
			return false;
		}

		// Values are stored only after both checks pass, so a failed validation keeps whatever
		// ExecuteInfo already held. Trimming turns "  News " into "News".
		executeInfo.setRssTitle( title_entry.getText().trim() );
		executeInfo.setRssDescription( desc_entry.getText().trim() );

		return true;
	}

	/**
	 * The help topic is the fully qualified class name,
	 * com.ralnoro.email.client.execute.RSSItemAttributePanel.
	 */
	public String getHelpTopic()
	{
		// The topic follows the class name, so renaming or moving the class changes which help
		// topic is looked up.
		return this.getClass().getName();
	}
}
