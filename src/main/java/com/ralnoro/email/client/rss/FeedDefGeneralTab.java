/*
 * A Swing panel that shows and edits the general settings of one RSS feed definition: title,
 * description, user link and response table. It also shows read-only values: moniker, feed URL,
 * item counts and creation and modification times. The constructor builds the widgets in
 * initComponents and then fills them from the feed and the server in populateComponents. The owner
 * calls verifyValid and then doOK. doOK checks the response table against the tracker's data
 * provider and writes the edited values back into the shared feed object, but does not send the
 * feed to the server. For non-admin users the title, description and response table are read-only,
 * and doOK returns false.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class FeedDefGeneralTab
extends JPanel
implements ActionListener {

	//Constant
	private static final long serialVersionUID = 1L;
	//Member Variables
	private javax.swing.JPanel m_panel;
	private javax.swing.JLabel titleLabel;
	private javax.swing.JTextField titleEntry;
	private javax.swing.JLabel descLabel;
	private javax.swing.JTextField descEntry;
	private javax.swing.JLabel linkLabel;
	private javax.swing.JTextField linkField;
	private javax.swing.JButton testButton;
	private javax.swing.JLabel monikerLabel;
	private javax.swing.JLabel monikerField;
	private javax.swing.JLabel responseTableLabel;
	private javax.swing.JTextField responseTableEntry;
	private javax.swing.JLabel contentsLabel;
	private javax.swing.JLabel contentsField;
	private javax.swing.JLabel createdLabel;
	private javax.swing.JLabel createdField;
	private javax.swing.JLabel modifiedLabel;
	private javax.swing.JLabel modifiedField;
	private JLabel userLinkLabel;
	private JTextField userLinkEntry;
	/**
	 * Feed shown in this tab. doOK changes this object in place, and the caller decides whether
	 * and when to send it to the server.
	 */
	private RssFeedDefinition feed;
	private Properties m_props;
	private BulkEmailServer m_server;
	/**
	 * Static, so all instances share it. Each construction reloads it in initComponents, and if a
	 * load fails, the icon from an earlier load stays.
	 */
	private static ImageIcon rssIcon = null;
	
	private JSeparator sep1;
	private JSeparator sep2;
	private JSeparator sep3;
	
	/**
	 * Set from the constructor argument. It makes fields read-only and makes doOK refuse to save.
	 */
	private boolean m_admin;
	
	public FeedDefGeneralTab(BulkEmailServer server, RssFeedDefinition feed, boolean admin) {
		
		m_panel = this;
		titleLabel = null;
		titleEntry = null;
		descLabel = null;
		descEntry = null;		
		linkLabel = null;
		linkField = null;
		testButton = null;
		monikerLabel = null;
		monikerField = null;
		responseTableLabel = null;
		responseTableEntry = null;
		contentsLabel = null;
		contentsField = null;
		createdLabel = null;
		createdField = null;
		modifiedLabel = null;
		modifiedField = null;		
		userLinkLabel = null;
		userLinkEntry = null;		
		this.feed = null;
		sep1 = new JSeparator();
		sep2 = new JSeparator();
		sep3 = new JSeparator();
		m_admin = false;
		
		// These assignments must come before initComponents, which reads m_props and m_admin.
		// populateComponents must run after it, because it fills the widgets that initComponents
		// creates.
		this.feed = feed;
		m_admin = admin;
		m_server = server;
		m_props = EmailServerClientUtils.getProperties();
		initComponents();
		populateComponents();
	}
	private void initComponents() {

		try {
			// A failed icon load is only printed. The title label then gets whatever rssIcon
			// already holds, which is null on the first failure.
			rssIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedIconBig.gif"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// An exception while building is only printed. Every widget created after the failing step
		// stays null, and populateComponents then fails into its exception dialog.
		try {
			
			java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();	
			
			//Reset surface for layout
			m_panel.setLayout(new java.awt.GridBagLayout());
			
			// The feed URL is read-only because it is computed from the feed and the server, not
			// typed in. Only this label has fallback text when its property key is missing.
			linkLabel = new javax.swing.JLabel(m_props.getProperty("FeedURL.txt", "Feed URL:"));
			linkField = new javax.swing.JTextField();
			linkField.setEditable(false);

			// The title label has no text; populateComponents gives it the RSS icon instead.
			titleLabel = new javax.swing.JLabel();
			
			titleEntry = new javax.swing.JTextField();
			descLabel = new javax.swing.JLabel(m_props.getProperty("FeedDesc.txt"));
			descEntry = new javax.swing.JTextField();
			
			userLinkLabel = new JLabel(m_props.getProperty("FeedLink.txt"));
			userLinkEntry = new JTextField();
			
			responseTableLabel = new JLabel(m_props.getProperty("ResponseTable.txt"));
			responseTableEntry = new JTextField();
			monikerLabel = new JLabel(m_props.getProperty("MonikerColon.txt"));
			monikerField = new JLabel("");
			contentsLabel = new JLabel(m_props.getProperty("GroupContents.txt"));
			contentsField = new JLabel("");
			createdLabel = new JLabel(m_props.getProperty("CreatedColon.txt"));
			createdField = new JLabel("");
			modifiedLabel = new JLabel(m_props.getProperty("ModifiedColon.txt"));
			modifiedField = new JLabel("");
			testButton = new JButton(m_props.getProperty("Test.txt"));
			testButton.addActionListener(this);
			
			
			// The user link field stays editable for non-admins, but their edits are never stored,
			// because doOK returns false for them before saving.
			if (!m_admin) {

				titleEntry.setEditable(false);
				descEntry.setEditable(false);
				responseTableEntry.setEditable(false);
				
			}
			
			// Three-column grid. Labels go in column 0, values span columns 1 to 2, and separators
			// span all three. The feed URL row is split into the field in column 1 and the Test
			// button in column 2. row goes up by one for each line added.
			int leftRightMargins = 25;
			int row = 0;
			
			// Add components to panel
			gbc.fill = java.awt.GridBagConstraints.NONE;
			// One GridBagConstraints object is reused for every add call, so each setting (fill,
			// anchor, weightx, insets) carries over to later components until it is set again.
			gbc.weightx = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			// The 25-pixel margin goes on the outer left of column 0 and on the outer right of the
			// last column used in each row.
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			// NORTHWEST stays in effect until the feed URL row changes it to WEST.
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			m_panel.add(titleLabel, gbc);
			
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(titleEntry, gbc);

			row ++;
			
			// Separators fill both ways across all three columns to draw a full-width rule between
			// groups.
			gbc.fill = java.awt.GridBagConstraints.BOTH;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(sep1, gbc);
			
			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(descLabel, gbc);
			
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(descEntry, gbc);

			
			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(userLinkLabel, gbc);
			
			
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(userLinkEntry, gbc);
			

			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(monikerLabel, gbc);
			
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(monikerField, gbc);
			
			row ++;

			gbc.fill = java.awt.GridBagConstraints.BOTH;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(sep2, gbc);
			
			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			// From here the anchors change per cell: WEST for the URL label, EAST for the Test
			// button, CENTER for the response table label, then back to NORTHWEST for the rows
			// below.
			gbc.anchor = java.awt.GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(linkLabel, gbc);

			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			// A weight of 100, against 1 elsewhere, makes column 1 take nearly all extra width.
			// The URL field therefore grows while the button column stays narrow.
			gbc.weightx = 100;
			m_panel.add(linkField, gbc);

			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.anchor = java.awt.GridBagConstraints.EAST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			// A left inset of 0 keeps the Test button right next to the URL field.
			gbc.insets = new Insets(5, 0, 5, leftRightMargins);
			gbc.gridx = 2;
			gbc.gridy = row;
			// Resetting the weight to 1 stops the later cells from inheriting 100.
			gbc.weightx = 1;
			m_panel.add(testButton, gbc);

			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.anchor = java.awt.GridBagConstraints.CENTER;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(responseTableLabel, gbc);


			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(responseTableEntry, gbc);

			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.BOTH;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(sep3, gbc);

			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(contentsLabel, gbc);


			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(contentsField, gbc);

			row ++;
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(createdLabel, gbc);


			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(createdField, gbc);

			row ++;			
			
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			m_panel.add(modifiedLabel, gbc);


			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, leftRightMargins);
			gbc.gridx = 1;
			gbc.gridy = row;
			m_panel.add(modifiedField, gbc);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All the reads share one try block, so the first exception stops the rest and shows a dialog.
	 * For example, if the server call for items fails, the contents and moniker fields stay blank.
	 */
	private void populateComponents() {
		
		try {
			
		titleEntry.setText(feed.getTitle());
		descEntry.setText(feed.getDesc());
		userLinkEntry.setText(feed.getLink());
		responseTableEntry.setText(feed.getResponseTable());
		
		// The creation time is stored in the feed's properties as a string of epoch milliseconds.
		// A non-numeric value makes parseLong throw, and the block ends in the dialog.
		String created = feed.getProperties().getProperty("CreationTime");
		// -1 means unknown, here and for the modified time below.
		long ctime = -1;
		// Long date and long time in the default locale.
		DateFormat instance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		String v;
		if (created == null) {
			createdField.setText("");
		}else {
			ctime = Long.parseLong(created);
			v = instance.format(new Date(ctime));
			createdField.setText(v);
		}
		
		long modified = feed.getLastModifiedTime();
		// An unknown modified time falls back to the creation time. For example, with modified -1
		// and CreationTime "1000", both fields show the same date; with both unknown, the field is
		// blank.
		if (modified == -1) modified = ctime;
		if (modified == -1) {
			modifiedField.setText("");
		}else {			
			v = instance.format(new Date(modified));
			modifiedField.setText(v);
		}
	
		// Load default href
		String baseHref = feed.getFeedLink(m_server);
		linkField.setText(baseHref);
		// Moving the caret to 0 shows the start of a long URL rather than its end.
		linkField.setCaretPosition(0);

		//Calculate contents entry
		Vector feedItems = m_server.getRssFeedItems(feed.getMoniker());
		// Counts the server's items for this feed's moniker by active flag. For example, 3 active
		// and 1 inactive are passed to the message template as "3" and "1".
		int active = 0;
		int inactive = 0;
		for (int i=0; i < feedItems.size(); i++) {
			RssItem item = (RssItem) feedItems.get(i);
			if (item.isActive()) {
				active ++;
			}else {
				inactive ++;
			}
		}
		contentsField.setText(EmailServerClientUtils.formatMessage("FeedContentsValue.txt", Integer.toString(active), Integer.toString(inactive)));
		
		
		titleLabel.setIcon(rssIcon);
	
		monikerField.setText(feed.getMoniker());
		
		
		}catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	
	/**
	 * Only checks that title and description are not blank, title first. At the first failure it
	 * shows an error dialog and returns false. The response table is not checked here; doOK checks
	 * it.
	 */
	public boolean verifyValid() {
		
		String title = titleEntry.getText();
		String desc = descEntry.getText();
		
		if (title == null || title.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("TitleRequired.txt"), m_props.getProperty("TitleReq.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (desc == null || desc.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("DescRequired.txt"), m_props.getProperty("DescReq.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true only when the in-memory feed has been updated. Saving to the server is left to
	 * the caller.
	 */
	public boolean doOK() {

		if (!m_admin) return false;
		
		// Title, description and response table are trimmed before checking and storing.
		String title = titleEntry.getText().trim();
		String desc = descEntry.getText().trim();
		String resp = responseTableEntry.getText().trim();
		

		///////////
		// Validate response table
		try {
			
			BulkEmailServerConfig config = null;
			
			config = m_server.getConfigObject();
			
			// The data provider is taken from the tracker HREF in the server's configuration, and
			// the response table is checked against it.
			BulkEmailDataProvider p = BulkEmailUtils.getServletProvider(config.getTrackerHREF());

			BulkEmailUtils.validateRssResponseTable(p, resp);
			// Runs only when validation succeeds. If validation fails and the user chooses Yes,
			// the feed keeps its previous response table while the other fields are still saved.
			feed.setResponseTable(resp);
			
		}catch (Exception e) {
			
			// Yes/No choices with No as the default button.
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			
			String emsg = e.getMessage();
			// getMessage can be null, so toString is used instead to always have text to show.
			if (emsg == null) emsg = e.toString();
			StringBuffer b = new StringBuffer(emsg);
			
			// Wraps the message for the dialog. At each index that is a positive multiple of 72,
			// it scans forward to the next space and inserts a newline before it. For example, in
			// a 100-character message whose first space after index 72 is at 75, the newline goes
			// in at 75. Each insert lengthens the buffer, and the loop bound is read again each
			// pass. With no later space, the newline is appended at the end.
			for (int i=0; i < b.length(); i++) {
				
				if (i > 0 && (i % 72) == 0) {
					// break at word break, not in the middle of a word
					while (i < b.length() && b.charAt(i) != ' ') i ++;
					b = b.insert(i, '\n');
				}
				
			}
			emsg = b.toString();
			
			String msg = EmailServerClientUtils.formatMessage("TableValidationError.txt", resp, emsg );
			
			int n = JOptionPane.showOptionDialog(this,
					msg,
					m_props.getProperty("TableValidationErrorTitle.txt"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[1]
			);
			
			// Choosing No or closing the dialog cancels the save; only Yes continues.
			if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION) {
				
				return false;
				
			}
			
			
			
		}
		

		///////////
		//Save public props
		try {

			feed.setTitle(title);
			feed.setDesc(desc);
			// The link is stored as typed, without trimming, unlike the other fields.
			feed.setLink(userLinkEntry.getText());
			return true;
			
		}catch (Exception e) {
			
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
			
		}
	}
		
	/**
	 * Reacts only to the Test button. It opens the text currently in the URL field, and any error
	 * from opening the browser is shown in a dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			if (e.getSource() == testButton) {
				
				//Fire URL
				String url = linkField.getText();
				if (url != null) ContentEditorActions.openInBrowser(url);
				
			}
			
		}catch (Exception ex) {
			
			EmailServerClientUtils.postExceptionDialog(this, ex);
			
		}
	}
	
}
