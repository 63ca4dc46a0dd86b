/*
 * Shows and edits the general properties of one RSS feed definition inside a Swing panel that lays
 * itself out as a three-column form. The constructor stores the feed, server and admin flag, then
 * builds the widgets (initComponents) and fills them from the feed and the server
 * (populateComponents); that order matters because filling dereferences every widget field. The
 * enclosing dialog uses verifyValid and doOK, whose boolean results decide whether it may close,
 * and doOK writes the edited values straight back into the same feed object. The Test button opens
 * the server-derived feed URL in a browser through actionPerformed.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

/**
 *
 * The first tab in the feed properties dialog for defining a feed.
 * <p>
 */

public class FeedDefGeneralTab extends JPanel implements ActionListener
{
	private static final long serialVersionUID=1L;
	/**
	 * Alias for the panel itself, so every add and setLayout call below builds this panel's own
	 * form.
	 */
	private JPanel                    m_panel               = this;
    private JLabel                    titleLabel            = null;
    private JTextField                titleEntry            = null;
    private JLabel                    descLabel             = null;
    private JTextField                descEntry             = null;
    private JLabel                    linkLabel             = null;
    private JTextField                linkField             = null;
    private JButton                   testButton            = null;
    private JLabel                    monikerLabel          = null;
    private JLabel                    monikerField          = null;
    private JLabel                    responseTableLabel    = null;
    private JTextField                responseTableEntry    = null;
    private JLabel                    contentsLabel         = null;
    private JLabel                    contentsField         = null;
    private JLabel                    createdLabel          = null;
    private JLabel                    createdField          = null;
    private JLabel                    modifiedLabel         = null;
    private JLabel                    modifiedField         = null;
    private JLabel                    userLinkLabel         = null;
    private JTextField                userLinkEntry         = null;
    /**
     * The definition being shown; doOK mutates this object in place through its setters rather
     * than building a new one.
     */
    private RssFeedDefinition         feed                  = null;
    /**
     * Localized UI strings looked up by ".txt" keys; most lookups pass no default, so a missing
     * key yields null text, which a JLabel or JButton shows as blank.
     */
    private Properties                m_props               = null;
    private BulkEmailServer           m_server              = null;

    /**
     * Static, so it is shared by every instance and reloaded each time a tab is built; it is read
     * only in populateComponents, where it becomes the title label's icon.
     */
    private static ImageIcon rssIcon = null;
    
    private JSeparator                sep1                  = new JSeparator();
    private JSeparator                sep2                  = new JSeparator();
    private JSeparator                sep3                  = new JSeparator();
   
    /**
     * When false, the title, description and response table fields are made read-only and doOK
     * returns false without saving anything.
     */
    private boolean                   m_admin               = false;
  
       
    
    /**
     * Constructor
     *
     * @param server The server the feed is defined on.
     * @param feed The feed we are being presented for.
     * @param admin Whether the fields may be edited.
     */
    
    public FeedDefGeneralTab(BulkEmailServer server, RssFeedDefinition feed, boolean admin)
    {
    	// Fields are assigned before initComponents runs because it reads m_props and m_admin
    	// while building the form.
    	this.feed = feed;
    	m_admin = admin;
    	m_server = server;
    	m_props = EmailServerClientUtils.getProperties();
    	
    	initComponents();
        populateComponents();
    }

    
    /**
     * Initializes the JPanel.
     */
    
    private void initComponents()
    {
    	// A failed icon load is only printed; rssIcon keeps its previous value (null on first use)
    	// and setIcon(null) then just shows no icon.
    	try {
            rssIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedIconBig.gif"));
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
        // An exception part way through stops the rest of the layout and is only printed; later
        // widget fields may stay null, so populateComponents would then fail and show its error
        // dialog.
        try
        {
            GridBagConstraints                gbc           = new GridBagConstraints();
           
            
            m_panel.setLayout(new GridBagLayout());
            
            // The only label given a fallback text when the key is missing.
            linkLabel = new JLabel(m_props.getProperty("FeedURL.txt", "Feed URL:"));
            linkField = new JTextField();
            // Always read-only, even for admins, because its value is computed from the server in
            // populateComponents and never saved.
            linkField.setEditable(false);
            
            
            // Has no text; it carries only the RSS icon set in populateComponents.
            titleLabel = new JLabel();
            titleEntry = new JTextField();
            
            descLabel = new JLabel(m_props.getProperty("FeedDesc.txt"));
            descEntry = new JTextField();
            
            userLinkLabel = new JLabel(m_props.getProperty("FeedLink.txt"));
            userLinkEntry = new JTextField();
            
            responseTableLabel = new JLabel(m_props.getProperty("ResponseTable.txt"));
            responseTableEntry = new JTextField();
           
            monikerLabel = new JLabel(m_props.getProperty("MonikerColon.txt"));
            // The moniker, contents count and dates are JLabels, so they are display-only
            // regardless of m_admin.
            monikerField = new JLabel("");
            
            
           
            contentsLabel = new JLabel(m_props.getProperty("GroupContents.txt"));
            contentsField = new JLabel("");
            
            createdLabel = new JLabel(m_props.getProperty("CreatedColon.txt"));
            createdField = new JLabel("");
            
            modifiedLabel = new JLabel(m_props.getProperty("ModifiedColon.txt"));
            modifiedField = new JLabel("");
            
            
            testButton = new JButton(m_props.getProperty("Test.txt"));                        
            testButton.addActionListener(this);
           
           
            // The user link field is not in this list, so it stays editable; its text still
            // reaches the feed only through doOK, which returns early for non-admins.
            if (!m_admin) {
                titleEntry.setEditable(false);
                descEntry.setEditable(false);
               
                responseTableEntry.setEditable(false);
            }
            
           
            // The grid has three columns: labels in column 0, values spanning columns 1 and 2,
            // separators spanning all three, and the feed URL row splitting columns 1 and 2
            // between the field and the Test button.
            int leftRightMargins = 25;
            int row = 0;
           
            // The same constraints object is reused for every component; GridBagLayout keeps its
            // own copy when a component is added, but any property not reset before the next add
            // carries over, such as the anchor that stays NORTHWEST until the link row.
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 1.0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            m_panel.add(titleLabel, gbc);
           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(titleEntry, gbc);            
            
           
            row++;
           
            // Separators fill both directions across all three columns so each draws a full-width
            // rule between groups.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(sep1, gbc);
           
            row++;
            
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(descLabel, gbc);           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(descEntry, gbc);
           
           
            row++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(userLinkLabel, gbc);           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(userLinkEntry, gbc);
           
            row++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(monikerLabel, gbc);           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(monikerField, gbc);
           
            
            
            row++;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(sep2, gbc);
           
            row++;
            
            gbc.fill = GridBagConstraints.NONE;
            // The feed URL row uses WEST, and later rows reset the anchor explicitly because EAST
            // is set for the button below.
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(linkLabel, gbc);
           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            // Column weights are the largest weightx among that column's components, so column 1
            // gets 100 while columns 0 and 2 get 1; with 102 spare pixels, about 100 go to column
            // 1 and the whole form's value column grows.
            gbc.weightx = 100.0;
            m_panel.add(linkField, gbc);
           
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            // A zero left inset keeps the Test button directly beside the URL field.
            gbc.insets = new Insets(5, 0, 5, leftRightMargins);
            gbc.gridx  = 2;
            gbc.gridy  = row;
            // Restored to 1.0 so the following rows do not also carry the weight of 100.
            gbc.weightx = 1.0;
            m_panel.add(testButton, gbc);
            
            
            
            row++;
            gbc.fill = GridBagConstraints.NONE;
            // The response table label is centered vertically in its cell, unlike the NORTHWEST
            // labels; the contents row below switches back.
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(responseTableLabel, gbc);           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx = 1;
            gbc.gridy = row;
            m_panel.add(responseTableEntry, gbc);
           
            
            
            row++;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 3;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(sep3, gbc);
           
            row++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(contentsLabel, gbc);
           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(contentsField, gbc);
            row++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(createdLabel, gbc);
           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(createdField, gbc);
            row++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, leftRightMargins, 5, 5);
            gbc.gridx  = 0;
            gbc.gridy  = row;
            m_panel.add(modifiedLabel, gbc);
           
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;            
            gbc.insets = new Insets(5, 5, 5, leftRightMargins);
            gbc.gridx  = 1;
            gbc.gridy  = row;
            m_panel.add(modifiedField, gbc);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Populates the data fields for the feed being presented and updates the UI state
     * as necessary.
     */
    
    private void populateComponents()
    {
        // Any failure (bad CreationTime text, a failed server call) skips every remaining step and
        // shows a dialog; for example, if fetching feed items fails, the contents count, icon and
        // moniker stay unset.
        try
        {
            titleEntry.setText(feed.getTitle());
            descEntry.setText(feed.getDesc());
            userLinkEntry.setText(feed.getLink());
            responseTableEntry.setText(feed.getResponseTable());
            
            // The creation time is stored as a string of epoch milliseconds; non-numeric text
            // makes parseLong throw, which lands in the catch below.
            String created = feed.getProperties().getProperty("CreationTime");
            // -1 marks an unknown creation time and is also the fallback for the modified time
            // below.
            long ctime = -1;
            // Long date and long time style in the default locale, shared by both date fields.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            
            if (created == null)
            	createdField.setText("");
            else {
            	ctime = Long.parseLong(created);
            	String v = dateFormat.format(new Date(ctime));
            	createdField.setText(v);
            }
            
            long modified = feed.getLastModifiedTime();
            // With no recorded modification the creation time is shown instead; if CreationTime is
            // also absent, modified stays -1 and the field is left blank.
            if (modified == -1) // none has been recorded
            	modified = ctime;
            
            if (modified == -1)
            	modifiedField.setText("");
            else {
            	String v = dateFormat.format(new Date(modified));
            	modifiedField.setText(v);
            }
            
            // The public URL is derived from both the feed and the server, which is why this field
            // cannot be edited.
            String feedLink = feed.getFeedLink(m_server);
            linkField.setText(feedLink);
            // Moves the caret to the start so a long URL shows its beginning rather than its end.
            linkField.setCaretPosition(0);
            
            // The raw Vector holds RssItem objects; each is counted as active or inactive, so 5
            // items with 3 active pass "3" and "2" to the contents message.
            Vector feedItems = m_server.getRssFeedItems(feed.getMoniker());
            int active = 0, inactive = 0;
            for (int i=0; i<feedItems.size(); i++) {
            	RssItem item = (RssItem)feedItems.get(i);
            	if (item.isActive())
            		active++;
            	else
            		inactive++;
            }
            contentsField.setText(EmailServerClientUtils.formatMessage("FeedContentsValue.txt", Integer.toString(active), Integer.toString(inactive)));
            
            // Applied here rather than in initComponents, after the icon has been loaded.
            titleLabel.setIcon(rssIcon);
           
            monikerField.setText(feed.getMoniker());
        }
        catch(Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
    }

    
   
    
    
    /**
     * Verifies the current values of the UI components for validity.
     *
     * @return true if valid, false if not. If we do not return true then this dialog will not close.
     */
    
    public boolean verifyValid()
    {        
        // Only the title and description are required; the response table and link are not checked
        // here.
        String title  = titleEntry.getText();
        String desc   = descEntry.getText();
        
        
        // Whitespace-only text counts as empty, and the title is checked first so only one error
        // dialog appears per call.
        if (title == null || title.trim().length() == 0)
        {
            JOptionPane.showMessageDialog(this, m_props.getProperty("TitleRequired.txt"),  m_props.getProperty("TitleReq.txt"),  JOptionPane.ERROR_MESSAGE);
            return(false);
        }
       
        
        if (desc == null || desc.trim().length() == 0)
        {
            JOptionPane.showMessageDialog(this, m_props.getProperty("DescRequired.txt"),  m_props.getProperty("DescReq.txt"),  JOptionPane.ERROR_MESSAGE);
            return(false);
        }
        
        return(true);
    }

    
       
    
    /**
     * Called to apply our OK.
     * @return  False to stop the dialog from closing, true to allow it to close.
     */
    
    public boolean doOK()
    {
    	
    	// Returns false before reading any field, so a read-only tab never changes the feed.
    	if (! m_admin)
            return(false);
    
        // These values are trimmed before saving, while the user link is saved untrimmed further
        // down.
        String title  = titleEntry.getText().trim();
        String desc   = descEntry.getText().trim();
        String resp   = responseTableEntry.getText().trim();
      
        
        // validate the response table
        try {
        	// The response table is set on the feed only when validation passes; if it fails and
        	// the user answers Yes, the feed keeps its previous response table while the title,
        	// description and link are still saved.
        	BulkEmailDataProvider provider = m_server.getResponseProvider();
            BulkEmailUtils.validateRssResponseTable(provider, resp);
            feed.setResponseTable(resp);
        }
        catch (Exception e) {
            // Custom localized Yes/No buttons, with No (index 1) as the default choice.
            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
           
            // Falls back to toString when the exception carries no message.
            String emsg = e.getMessage() != null ? e.getMessage() : e.toString();
            StringBuffer buffer = new StringBuffer(emsg);
            // insert line breaks to make the message more readable
            for (int i=0; i<buffer.length(); i++) {
            	if ((i > 0) && (i % 72 == 0)) {
            		while ((i < buffer.length()) && (buffer.charAt(i) != ' '))
            			i++;
            		buffer.insert(i, '\n');
            	}
            }
            emsg = buffer.toString();
            
            String msg = EmailServerClientUtils.formatMessage("TableValidationError.txt", resp, emsg);
            // With a custom options array the result is the chosen index, so Yes gives 0 and No
            // gives 1, matching YES_OPTION and NO_OPTION, while closing the dialog gives
            // CLOSED_OPTION.
            int choice = JOptionPane.showOptionDialog(this, msg, m_props.getProperty("TableValidationErrorTitle.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            // Only Yes falls through, accepting the unvalidated table name and saving the other
            // fields.
            if (choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION)
                return false;
        }
    
        try
        {
            // Setters are applied one by one on the shared feed; if a later one throws, earlier
            // ones stay applied while false is returned.
            feed.setTitle(title);
            feed.setDesc(desc);
            feed.setLink(userLinkEntry.getText());
      
            return(true);
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
            return(false);
        }
    }



    
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			// Only the Test button registers this listener, but the source is checked so other
			// events are ignored.
			if (e.getSource() == testButton) {
				// Opens the server-derived feed URL shown in the read-only field, not the editable
				// user link; browser failures are shown in a dialog.
				String url = linkField.getText();
				if (url != null)
					ContentEditorActions.openInBrowser(url);
			}
		}
		catch (Exception ex) {
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}
}
