/*
 * Collects the title, description and link of the new feed item on the wizard's first page,
 * prefilled with the values saved last time. The constructor takes the shared NewFeedItemInfo and
 * preferences from the wizard before initialize builds the fields and layoutWidgets stacks them in
 * one column. validateData requires all three fields to be non-blank and tries to open the link.
 * It then writes the trimmed values to both the feed item and the preferences and notifies the
 * wizard's listeners with "general".
 */
package com.ralnoro.email.client.rss.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The General Panel. 
 */
public class GeneralPanel extends WAPropertyTab {

	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	private JLabel m_title;
	private JTextField title_entry;
	private JLabel m_desc;
	private JTextArea desc_entry;
	private JScrollPane scrollPane;
	private JLabel m_link;
	private JTextField link_entry;
	private Properties m_props;
	private FeedItemWizardPreferences m_prefs;
	private NewFeedItemInfo newFeedItem;
	private FeedItemWizard m_wizard;

	public GeneralPanel(FeedItemWizard wizard) {
		m_wizard = wizard;
		newFeedItem = wizard.getNewFeedItem();
		m_props = EmailServerClientUtils.getProperties();
		// The preferences must be fetched before initialize, which prefills the fields from them,
		// so the wizard has to create its preferences before building this panel.
		m_prefs = m_wizard.getWizardPreferences();
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_header = new JLabel(m_props.getProperty("FeedItemHeader.txt"));
		m_header.setPreferredSize(new Dimension(500, 90));
		m_title = new JLabel(m_props.getProperty("FeedTitle.txt"));
		m_desc = new JLabel(m_props.getProperty("FeedDesc.txt"));
		m_link = new JLabel(m_props.getProperty("FeedLink.txt"));
		m_separator = new JSeparator();
		title_entry = new JTextField();
		desc_entry = new JTextArea();
		desc_entry.setLineWrap(true);
		desc_entry.setWrapStyleWord(true);
		scrollPane = new JScrollPane(desc_entry);
		scrollPane.setPreferredSize(new Dimension(200, 100));
		link_entry = new JTextField();
		// The link field keeps its natural height but gets a preferred and maximum width of 100;
		// its width in the grid is then set by the HORIZONTAL fill in layoutWidgets.
		Dimension d = link_entry.getPreferredSize();
		link_entry.setPreferredSize(new Dimension(100, (int) d.getHeight()));
		link_entry.setMaximumSize(new Dimension(100, (int) d.getHeight()));
		title_entry.setText(m_prefs.getLastFeedItemTitle());
		desc_entry.setText(m_prefs.getLastFeedItemDescription());
		link_entry.setText(m_prefs.getLastFeedItemLink());
		m_panel = new WAPanel();
	}

	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();
		// Each add increments row, giving eight rows in one column: header, separator, then a
		// label row above an entry row for title, description and link.
		int row = 0;
		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_header, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_separator, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// Labels use VERTICAL fill and entry rows use HORIZONTAL fill, so entries stretch to the
		// panel width.
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_title, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(title_entry, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_desc, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(scrollPane, c);
		row++;		

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_link, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(link_entry, c);
		add(m_panel);

	}

	/**
	 * Checks title, description and link in that order and stops at the first blank one, showing
	 * its error dialog; whitespace alone counts as blank, since "   " trims to length 0.
	 */
	public boolean validateData() {
		if (title_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("TitleRequired.txt"),
					m_props.getProperty("TitleReq.txt"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (desc_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("DescRequired.txt"),
					m_props.getProperty("DescReq.txt"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (link_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("LinkRequired.txt"),
					m_props.getProperty("LinkReq.txt"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else {		
			// Check that the link can be opened; let the user decide whether to keep a bad one
			try {
				// A malformed address and a failed connection both land in the catch; a reachable
				// link has its stream closed at once, so nothing is read.
				URL u = new URL(link_entry.getText().trim());
				u.openStream().close();
			}
			catch (Exception e) {
				String emsg = e.getLocalizedMessage();
				
				String options[] = new String[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
				emsg = EmailServerClientUtils.formatMessage("BadUrl.txt", emsg);  
				int n = JOptionPane.showOptionDialog(this,
						emsg, EmailServerClientUtils.warningString(),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				// The default choice is No, and only an explicit No rejects the page; Yes, or
				// closing the dialog (which returns CLOSED_OPTION), keeps the link.
				if (n == JOptionPane.NO_OPTION)
						return false;
			}
		}
				
		// Values are stored trimmed, and the preferences are saved only after every check has
		// passed.
		newFeedItem.setTitle(title_entry.getText().trim());
		newFeedItem.setDescription(desc_entry.getText().trim());
		newFeedItem.setLink(link_entry.getText().trim());
		
		m_prefs.setLastFeedItemTitle(title_entry.getText().trim());
		m_prefs.setLastFeedItemLink(link_entry.getText().trim());
		m_prefs.setLastFeedItemDescription(desc_entry.getText().trim());
		
		// Notifying with "general" lets the summary page refresh its view of the item.
		m_wizard.fireFeedItemChangedListener("general");
		return true;
	}

	public String getHelpTopic() {
		return this.getClass().getName();
	}
}
