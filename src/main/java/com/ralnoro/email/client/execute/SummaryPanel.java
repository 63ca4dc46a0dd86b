/*
 * Builds a read-only, numbered text summary of the choices held in the wizard's shared ExecuteInfo
 * and shows it in a scrolling text area under a header and a separator. The constructor takes the
 * ExecuteInfo from the wizard, then initialize creates the widgets and layoutWidgets places them.
 * Each call to onExecuteInfoUpdated rebuilds the whole text from scratch, with up to three
 * sections in the fixed order email, RSS, mobile, each added only when its flag is set. Labels
 * come from the client's property bundle, either directly or through formatMessage with one
 * argument. The back, finish and cancel callbacks do nothing, and validation always passes.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * The summary panel tab for the execution wizard.
 *
 * The SummaryPanel class extends the WAPropertyTab class and implements
 * the ActionListener and ExecuteInfoChangedListener interfaces.
 *
 */

public class SummaryPanel extends WAPropertyTab implements ActionListener, ExecuteInfoChangedListener {

	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	private JTextArea summary_text;
	private JScrollPane scrollpane;
	/**
	 * Source of every label here; a missing key makes getProperty return null, which string
	 * concatenation adds as the text null.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Shared with the wizard; this class only reads it through getters, so the summary shows
	 * whatever state the other tabs have written.
	 */
	private ExecuteInfo m_executeInfo;

	public SummaryPanel(ExecuteWizard wizard, BulkEmailBroadcast broadcast) {
		// Must be set before any update arrives, since onExecuteInfoUpdated dereferences it
		// without a null check.
		m_executeInfo = wizard.getExecuteInfo();
		// initialize must run before layoutWidgets, because layout adds the components that
		// initialize creates; in the other order the fields would still be null when added.
		initialize();
		layoutWidgets();
	}

	/**
	 * Creates the header, separator and read-only summary text area.
	 *
	 */
	protected void initialize() {
		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("ExecuteSummary.Header.txt"));
		m_header.setPreferredSize(new Dimension(500, 60));
		m_separator = new JSeparator();
		summary_text = new JTextArea();
		scrollpane = new JScrollPane(summary_text);
		scrollpane.setPreferredSize(new Dimension(450, 275));
		// Read-only because the text is generated and is replaced as a whole on every update.
		summary_text.setEditable(false);
	}

	/**
	 * Lays out the header, separator and summary text area.
	 *
	 */
	protected void layoutWidgets() {
		// One constraints object is reused for all three rows, and each row resets every field it
		// relies on: header in row 0, separator in row 1 stretched horizontally, and scroll pane
		// in row 2 filling both ways with a 25 pixel top gap.
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5,0,5,0);
		m_panel.add(m_header,c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);
		m_panel.add(m_separator,c);
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(25,0,5,0);
		m_panel.add(scrollpane,c);
		// Only the inner panel is added to the tab, so the tab's own layout positions the whole
		// group as one.
		add(m_panel);
	}

	/**
	 * updatedPart is not read; every change rebuilds the full summary. count numbers only the
	 * sections shown, so with email off and RSS and mobile on, RSS is 1. and mobile is 2.
	 */
	public void onExecuteInfoUpdated(String updatedPart) {
		String summary = "";
		int count = 0;
		if (m_executeInfo.isToSendEmail()) {
			count++;
			summary += count + ".  ";
			String type = m_executeInfo.getEmailRecipListType();
			// The type is compared ignoring case, and any value other than table or distlists
			// falls to the file branch; a null type would throw a NullPointerException here.
			if (type.equalsIgnoreCase("table")) {
				summary += m_props.getProperty("ExecuteSummary.TableRecip.txt");
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.RecipTableName.txt",m_executeInfo.getEmailTableName());
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.RecipTableConn.txt",m_executeInfo.getEmailTableConnectionName());
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.Freq.txt",m_executeInfo.getEmailFrequency());
				// A start date is added only when scheduling is not immediate; an immediate send
				// shows just the frequency.
				if (m_executeInfo.getEmailSchedulingMode() != ExecuteInfo.IMMEDIATE) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.StartDate.txt",m_executeInfo.getFormattedEmailStartDate());
				}
			}
			else if (type.equalsIgnoreCase("distlists")) {
				summary += m_props.getProperty("ExecuteSummary.DistListRecip.txt");
				// Each list is shown by its toString, one formatted line per entry; an empty
				// vector leaves the heading with no names under it.
				Vector distlists = m_executeInfo.getEmailDistLists();
				summary += m_props.getProperty("ExecuteSummary.Distlists.txt");
				for (int i = 0; i < distlists.size(); i++) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.DistlistsName.txt", distlists.get(i).toString());
				}
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.DistlistFreq.txt",m_executeInfo.getEmailFrequency());
				if (m_executeInfo.getEmailSchedulingMode() != ExecuteInfo.IMMEDIATE) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.DistListStartEnd.txt",m_executeInfo.getFormattedEmailStartDate());
				}
			}
			else {
				summary += m_props.getProperty("ExecuteSummary.FileRecip.txt");
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.RecipientFile.txt",m_executeInfo.getEmailFileName());
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.FileRecipFreq.txt",m_executeInfo.getEmailFrequency());
				if (m_executeInfo.getEmailSchedulingMode() != ExecuteInfo.IMMEDIATE) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.FileStartEnd.txt",m_executeInfo.getFormattedEmailStartDate());
				}
			}
			// Ends the email section with a line break before the next numbered section.
			summary += "\n";
		}
		if (m_executeInfo.isToRssPublish()) {
			count++;
			summary += count + ".  ";
			summary += m_props.getProperty("ExecuteSummary.Feed.txt");
			summary += m_props.getProperty("ExecuteSummary.FeedItem.txt");
			summary += EmailServerClientUtils.formatMessage("ExecuteSummary.Title.txt",m_executeInfo.getRssTitle());
			summary += EmailServerClientUtils.formatMessage("ExecuteSummary.Description.txt",m_executeInfo.getRssDescription());
			summary += m_props.getProperty("ExecuteSummary.Feeds.txt");
			Vector feeds = m_executeInfo.getTargetFeeds();
			for (int i = 0; i < feeds.size(); i++) {
				// Each entry must be an RssFeedDefinition or the cast throws ClassCastException;
				// only its title is shown.
				summary +=  EmailServerClientUtils.formatMessage("ExecuteSummary.FeedTit.txt", ((RssFeedDefinition) feeds.get(i)).getTitle());
			}
			summary += m_props.getProperty("ExecuteSummary.Schedule.txt");
			String start = "";
			String end = "";
			// Medium date and time in the default locale, but with the RSS time zone set so the
			// times read in that zone rather than the JVM's.
			SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
			dateFormat.setTimeZone(m_executeInfo.getRssTimeZone());
			// -1 marks a start of now and shows the Now text; any other value is epoch
			// milliseconds, so 0 would format as the epoch start in the chosen zone.
			if (m_executeInfo.getRssStartTime() == -1) {
				start = m_props.getProperty("Now.txt");
			}
			else {
				start = dateFormat.format(new Date(m_executeInfo.getRssStartTime()));
			}
			// -1 marks no end and shows the Indefinitely text; otherwise it is formatted like the
			// start time.
			if (m_executeInfo.getRssEndTime() == -1) {
				end = m_props.getProperty("Indefinitely.txt");
			}
			else {
				end = dateFormat.format(new Date(m_executeInfo.getRssEndTime()));
			}
			summary += EmailServerClientUtils.formatMessage("ExecuteSummary.Start.txt",start);
			summary += EmailServerClientUtils.formatMessage("ExecuteSummary.End.txt",end);
		}
		// Mirrors the email section, with the mobile getters and the Mobile-prefixed keys,
		// including the same case-insensitive type test.
		if (m_executeInfo.isToWap()) {
			count++;
			summary += count + ".  ";
			String type = m_executeInfo.getMobileRecipListType();
			if (type.equalsIgnoreCase("table")) {
				summary += m_props.getProperty("ExecuteSummary.MobileTableRecip.txt");
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileRecipTable.txt",m_executeInfo.getMobileTableName());
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileTabRecipConn.txt",m_executeInfo.getMobileTableConnectionName());
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileTabRecipFreq.txt",m_executeInfo.getMobileFrequency());
				if (m_executeInfo.getMobileSchedulingMode() != ExecuteInfo.IMMEDIATE) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileTabRecipStart.txt",m_executeInfo.getFormattedMobileStartDate());
				}
			}
			else if (type.equalsIgnoreCase("distlists")) {
				summary += m_props.getProperty("ExecuteSummary.MobileDistListRecip.txt");
				Vector distlists = m_executeInfo.getMobileDistLists();
				summary += m_props.getProperty("ExecuteSummary.MobileRecipDistList.txt");
				for (int i = 0; i < distlists.size(); i++) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileDistListName.txt", distlists.get(i).toString());
				}
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileDistListFreq.txt",m_executeInfo.getMobileFrequency());
				if (m_executeInfo.getMobileSchedulingMode() != ExecuteInfo.IMMEDIATE) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileDistListStart.txt",m_executeInfo.getFormattedMobileStartDate());
				}
			}
			else {
				summary += m_props.getProperty("ExecuteSummary.MobileFileRecip.txt");
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileRecipFile.txt",m_executeInfo.getMobileFileName());
				summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileFileFreq.txt",m_executeInfo.getMobileFrequency());
				if (m_executeInfo.getMobileSchedulingMode() != ExecuteInfo.IMMEDIATE) {
					summary += EmailServerClientUtils.formatMessage("ExecuteSummary.MobileFileStart.txt",m_executeInfo.getFormattedMobileStartDate());
				}
			}
			summary += "\n";
		}
		summary_text.setText(summary);
		// Moves the caret to the start so the view shows the first section rather than wherever
		// the caret was left.
		summary_text.setCaretPosition(0);
	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Takes no special action on a back operation.
	 *
	 */
	@Override
	public void onBack() {
	}

	/**
	 * Takes no special action on finish.
	 *
	 */
	public void Finish() {
	}

	/**
	 * Takes no special action on cancel.
	 *
	 */
	public void Cancel() {
	}

	/**
	 * This tab's data is always considered valid.
	 *
	 * @return true
	 *
	 */
	@Override
	public boolean validateData() {
		return true;
	}

	/**
	 * Returns the class name as the name of the help topic.
	 *
	 */
	@Override
	public String getHelpTopic() {
		return this.getClass().getName();
	}
}
