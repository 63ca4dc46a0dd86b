/*
 * Shows and edits one RSS item inside a dialog tab, with title, category, author, description and
 * link fields plus read-only moniker and feed-title rows. The constructor stores the item, its
 * feed and the server. It then builds the form and fills it from the item and from a server lookup
 * of the item's feed. verifyValid checks the entries and shows a message on the first problem;
 * doOK writes the entries into the same item object and sends it to the server under the feed's
 * moniker. When the item carries a broadcast moniker, three extra read-only rows describe that
 * broadcast and the link box is disabled.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The panel is also its own listener, and the Test button is the only component it is registered
 * on, so actionPerformed treats every event as a Test click.
 */
public class GeneralTab extends JPanel implements ActionListener {

	private static final long	serialVersionUID		= 1L;

	/**
	 * Points at the tab itself, so every add below places components directly on this panel.
	 */
	private JPanel				m_panel					= this;
	private JLabel				titleLabel				= null;
	private JTextField			titleEntry				= null;
	private JLabel				descLabel				= null;
	private JTextArea			descEntry				= null;
	private JLabel				linkLabel				= null;
	private SmartComboBox		linkCombo				= null;
	private JLabel				monikerLabel			= null;
	private JLabel				monikerField			= null;
	private JLabel				feedTitLabel			= null;
	private JLabel				feedTitField			= null;
	private JLabel				authorLabel				= null;
	private JTextField			authorField				= null;
	private JLabel				catLabel				= null;
	private JTextField			catField				= null;
	private JLabel				assBroadcastNameLabel	= null;
	private JLabel				assBroadcastNameField	= null;
	private JLabel				assBroadcastGroupLabel	= null;
	private JLabel				assBroadcastGroupField	= null;
	private JLabel				assBroadcastMonikerLabel	= null;
	private JLabel				assBroadcastMonikerField	= null;

	private JButton				catButt					= null;
	/**
	 * The caller's item object; doOK changes its fields in place before contacting the server, so
	 * the edits stay on it even if the update then fails.
	 */
	private RssItem				feedItem				= null;
	/**
	 * Only its moniker is used, as the update key in doOK; the feed title shown on the form comes
	 * from a server lookup by the item's own feed moniker instead.
	 */
	private RssFeedDefinition	feed					= null;
	private Properties			m_props;
	private BulkEmailServer		m_server;
	/**
	 * Null means no broadcast rows are built and the link box stays editable.
	 */
	private String				broadcastAssociate		= null;

	/**
	 * Static, so all tabs share these icons, and each new tab reassigns them while loading.
	 */
	private static ImageIcon	activeArticle			= null;
	private static ImageIcon	inactiveArticle			= null;
	private JSeparator			sep1					= new JSeparator();
	private JSeparator			sep2					= new JSeparator();
	private JSeparator			sep3					= new JSeparator();

	/**
	 * feedItem must be non-null, because its broadcast moniker is read first. broadcastAssociate
	 * and m_props must be set before initComponents reads them, and the components must exist
	 * before populateComponents writes into them.
	 */
	public GeneralTab(BulkEmailServer server, RssFeedDefinition feed, RssItem feedItem) {

		this.feedItem = feedItem;
		this.feed = feed;
		this.broadcastAssociate = feedItem.getBroadcastMoniker();

		m_server = server;
		m_props = EmailServerClientUtils.getProperties();

		initComponents();
		populateComponents();
	}

	private void initComponents() {

		// A failed icon load is only printed, which leaves the title label without an icon.
		try {
			activeArticle = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/email/client/res/ActiveArticle32.gif"));
			inactiveArticle = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/email/client/res/ActiveArticle32.gif"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception while building is printed and leaves a partly built form;
		// populateComponents then reports the failure from its own dialog when it reaches a null
		// component.
		try {

			GridBagConstraints gbc = new GridBagConstraints();
			m_panel.setLayout(new GridBagLayout());

			linkLabel = new JLabel(m_props.getProperty("FeedLink.txt"));
			linkCombo = new SmartComboBox("addfeeddeflink", 25);
			linkCombo.setMaxWidth(300);
			linkCombo.setPreferredSize(new Dimension(300, linkCombo.getPreferredSize().height));

			// The broadcast components exist only in this branch; the layout block near the end
			// tests the same condition, so it never adds a null component.
			if (broadcastAssociate != null) {
				assBroadcastMonikerLabel = new JLabel(m_props.getProperty("AssBroadcastMoniker.txt"));
				assBroadcastMonikerField = new JLabel(broadcastAssociate);
				assBroadcastNameLabel = new JLabel(m_props.getProperty("AssBroadcastName.txt"));
				assBroadcastGroupLabel = new JLabel(m_props.getProperty("AssBroadcastGroup.txt"));

				BulkEmailBroadcast broadcast = null;
				try {
					// A failed lookup is printed rather than shown, and the rows still appear with
					// blank values.
					broadcast = m_server.getBroadcast(broadcastAssociate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The name and group fields are left blank when the server returns no
				// broadcast or cannot find it, e.g. after it was deleted.
				if (broadcast != null) {
					assBroadcastNameField = new JLabel(broadcast.getName());
					assBroadcastGroupField = new JLabel(broadcast.getGroupPath());
				} else {
					assBroadcastNameField = new JLabel("");
					assBroadcastGroupField = new JLabel("");
				}
				
				// While the item is tied to a broadcast, the link cannot be changed, although doOK
				// still writes the shown link text back to the item.
				linkCombo.setEnabled(false);
			}

			// Carries no text; populateComponents gives it only the active or inactive icon.
			titleLabel = new JLabel();
			titleEntry = new JTextField(35);

			descLabel = new JLabel(m_props.getProperty("FeedDesc.txt"));
			descEntry = new JTextArea();
			descEntry.setLineWrap(true);
			descEntry.setWrapStyleWord(true);
			JScrollPane scrollPane = new JScrollPane(descEntry);
			scrollPane.setPreferredSize(new Dimension(200, 100));

			monikerLabel = new JLabel(m_props.getProperty("MonikerColon.txt"));
			monikerField = new JLabel("");

			feedTitLabel = new JLabel(m_props.getProperty("FeedColon.txt"));
			feedTitField = new JLabel("");

			catLabel = new JLabel(m_props.getProperty("CategoryColon.txt"));
			catField = new JTextField(35);
			catField.setText(feedItem.getCategory());

			authorLabel = new JLabel(m_props.getProperty("AuthorColon.txt"));
			authorField = new JTextField(35);
			authorField.setText(feedItem.getAuthor());

			// The grid has three columns: labels sit in column 0, editors span columns 1 to 2, and
			// separators span all three. Rows go 0 title, 1 separator, 2 category, 3 author, 4
			// description, 5 link with Test button, 6 separator, 7 moniker and 8 feed title, then
			// 9 separator and 10 to 12 broadcast name, group and moniker when present.
			int row = 0;

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			// The one constraints object is reused, so this anchor carries over to every later add
			// that does not set its own.
			gbc.anchor = GridBagConstraints.NORTHWEST;
			m_panel.add(titleLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(titleEntry, gbc);
			row++;

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(sep1, gbc);
			row++;

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(catLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(catField, gbc);
			row++;

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(authorLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(authorField, gbc);
			row++;

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(descLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(scrollPane, gbc);
			row++;

			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(linkLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(0, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(linkCombo, gbc);

			catButt = new JButton(m_props.getProperty("Test.txt"));
			catButt.addActionListener(this);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(0, 5, 5, 5);
			gbc.gridx = 2;
			gbc.gridy = row;
			m_panel.add(catButt, gbc);
			row++;

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(sep3, gbc);
			row++;

			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(monikerLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(monikerField, gbc);
			row++;

			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(feedTitLabel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(feedTitField, gbc);
			
			// The feed-title row did not advance row, so the increment comes first here.
			if (broadcastAssociate != null) {

				row++;

				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = 3;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 0;
				gbc.gridy = row;
				m_panel.add(sep2, gbc);
				row++;				

				gbc.fill = GridBagConstraints.NONE;
				gbc.anchor = GridBagConstraints.NORTHWEST;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 0;
				gbc.gridy = row;
				m_panel.add(assBroadcastNameLabel, gbc);

				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = 2;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 1;
				gbc.gridy = row;
				m_panel.add(assBroadcastNameField, gbc);

				row++;
				
				gbc.fill = GridBagConstraints.NONE;
				gbc.anchor = GridBagConstraints.NORTHWEST;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 0;
				gbc.gridy = row;
				m_panel.add(assBroadcastGroupLabel, gbc);

				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = 2;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 1;
				gbc.gridy = row;
				m_panel.add(assBroadcastGroupField, gbc);

				row++;
				
				gbc.fill = GridBagConstraints.NONE;
				gbc.anchor = GridBagConstraints.NORTHWEST;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 0;
				gbc.gridy = row;
				m_panel.add(assBroadcastMonikerLabel, gbc);

				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = 2;
				gbc.gridheight = 1;
				gbc.insets = new Insets(5, 5, 5, 5);
				gbc.gridx = 1;
				gbc.gridy = row;
				m_panel.add(assBroadcastMonikerField, gbc);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception, from the server lookup or a later step, stops the remaining steps and shows
	 * an error dialog, so fields after the failing step keep their defaults.
	 */
	private void populateComponents() {

		try {
			titleEntry.setText(feedItem.getTitle());
			descEntry.setText(feedItem.getDescription());
			String linkText = feedItem.getLink();
			String feedTitMoniker = feedItem.getFeedMoniker();
			// Looked up by the item's feed moniker, not by the feed passed to the constructor.
			RssFeedDefinition rfd = m_server.getRssFeedDefinition(feedTitMoniker);

			boolean found = false;
			for (int i = 0; i < linkCombo.getItemCount(); i++) {
				String linkVal = (String) linkCombo.getItemAt(i);
				if (linkVal.equalsIgnoreCase(linkText)) {
					found = true;
					linkCombo.setSelectedIndex(i);
					break;
				}
			}

			// With no match, the link is appended, and its index is count minus one; for example,
			// it becomes index 3 after three entries.
			if (!found) {
				linkCombo.addItem(linkText);
				linkCombo.setSelectedIndex(linkCombo.getItemCount() - 1);
			}

			if (feedItem.isActive())
				titleLabel.setIcon(activeArticle);
			else
				titleLabel.setIcon(inactiveArticle);

			monikerField.setText(feedItem.getMoniker());
			feedTitField.setText(rfd.getTitle());
			
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	/**
	 * Checks run in order: link parses as a URL, title not blank, description not blank, link not
	 * blank. The first failure shows a dialog and returns false, and true means every check
	 * passed.
	 */
	public boolean verifyValid() {

		String link = linkCombo.getText();
		String title = titleEntry.getText();
		String desc = descEntry.getText();

		try {
			URL vUrl = new URL(link);
			if (vUrl == null)
				return false;
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}

		if (title == null || title.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("TitleRequired.txt"), m_props.getProperty("TitleReq.txt"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (desc == null || desc.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("DescRequired.txt"), m_props.getProperty("DescReq.txt"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (link == null || link.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("LinkRequired.txt"), m_props.getProperty("LinkReq.txt"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Does no validation of its own and sends the entries as typed. It returns false after showing
	 * an error dialog, by which point the item's fields have already been overwritten.
	 */
	public boolean doOK() {

		String link = linkCombo.getText();
		String title = titleEntry.getText();
		String desc = descEntry.getText();

		try {

			String moniker = feed.getMoniker();

			RssItem item = feedItem;
			item.setTitle(title);
			item.setDescription(desc);
			item.setAuthor(authorField.getText());
			item.setLink(link);
			item.setCategory(catField.getText());

			try {
				m_server.updateRssFeedItem(moniker, item);
			} catch (Exception e) {
				EmailServerClientUtils.postExceptionDialog(this, e);
				return false;
			}

			// Runs only after the server accepted the update, so a rejected update leaves the
			// combo's saved text as it was.
			linkCombo.saveText();

			return true;

		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}

	/**
	 * Opens whatever link text is currently in the box, without checking it, then sends the
	 * enclosing dialog behind other windows; any failure, including in finding that dialog, is
	 * shown in an error dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			ContentEditorActions.openInBrowser(linkCombo.getText());
			Dialog parentDialog = EmailServerClientUtils.getParentDialog(this);
			parentDialog.toBack();
		} catch (Exception ex) {
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}
}
