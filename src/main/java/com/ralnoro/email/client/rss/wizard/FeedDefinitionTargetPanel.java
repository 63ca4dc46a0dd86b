/*
 * Shows the RSS feed definitions the server returns in a multi-select table and, when the page is
 * validated, stores the selected definitions as the target feeds of the wizard that built it. The
 * constructor used decides the mode: the feed-item constructor fills m_wizard and newFeedItem, and
 * the execute constructor fills m_executeWizard and executeInfo. Both constructors then call
 * setup, which loads the text properties, builds the table in initialize and places it in
 * layoutWidgets. In feed-item mode the wizard's preselected feeds start out highlighted, and
 * validation notifies the wizard's listeners.
 */
package com.ralnoro.email.client.rss.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.execute.ExecuteInfo;
import com.ralnoro.email.client.execute.ExecuteWizard;
import com.ralnoro.email.client.rss.AddRssFeedItemDialog;
import com.ralnoro.email.client.rss.RssFeedCellRenderer;
import com.ralnoro.email.client.rss.RssFeedModel;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The Target Panel. Used by both the FeedItemWizard and the ExecuteWizard to
 * choose the target feeds.
 */
public class FeedDefinitionTargetPanel extends WAPropertyTab {

	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	/**
	 * The table and its scroll pane are created as field initialisers, before either constructor
	 * body runs, so initialize only has to configure them.
	 */
	private JTable parentFeedTable = new JTable();
	/**
	 * Row i of this model is element i of the server's list; validateData relies on that to turn
	 * selected rows back into definitions.
	 */
	private RssFeedModel m_model = null;
	private JScrollPane scrollPane = new JScrollPane(parentFeedTable);
	private BulkEmailServer m_emailServer;
	private Properties m_props;
	/**
	 * Only one of newFeedItem and executeInfo is set, depending on the constructor; validateData
	 * writes the selection into whichever is non-null.
	 */
	private NewFeedItemInfo newFeedItem = null;
	private ExecuteInfo executeInfo = null;
	private FeedItemWizard m_wizard = null;
	private ExecuteWizard m_executeWizard = null;
	
	public FeedDefinitionTargetPanel(FeedItemWizard wizard) {
		m_wizard = wizard;
		m_emailServer = wizard.getBulkEmailServer();
		newFeedItem = wizard.getNewFeedItem();
		setup();
	}

	public FeedDefinitionTargetPanel(ExecuteWizard wizard ) {
		m_executeWizard = wizard;
		m_emailServer = wizard.getServerInterface();
		executeInfo = wizard.getExecuteInfo();
		setup();
	}
	
	/**
	 * Must run after the constructor has stored the server and wizard, because initialize reads
	 * both and picks its header text from which wizard is set.
	 */
	public void setup() {		
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
	}
	
	protected void initialize() {
		if (m_executeWizard != null)
			m_header = new JLabel(m_props.getProperty("ExecuteFeedItemTarget.txt"));
		else
			m_header = new JLabel(m_props.getProperty("FeedItemTarget.txt"));
		m_header.setPreferredSize(new Dimension(500, 90));
		m_separator = new JSeparator();
		scrollPane.setPreferredSize(new Dimension(200, 300));
		Vector locfeeds = null;
		Vector feeds = null;
		// A failure here is only printed, and the table is then given an empty model.
		try {
			locfeeds = m_emailServer.getRssFeedDefinitions();
			m_model = new RssFeedModel(locfeeds);
		} catch (Exception e) {
			e.printStackTrace();
			locfeeds = new Vector();
			m_model = new RssFeedModel(locfeeds);
		}		
		// The model is set before preselection, so the selection indexes refer to rows that
		// already exist.
		parentFeedTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		parentFeedTable.setModel(m_model);
		if (m_wizard != null) {
			feeds = m_wizard.getFeeds();
			// Each server feed that selectFeed matches against the wizard's list gets its row
			// added to the selection; for example, a match at list index 2 selects row 2, and
			// earlier matches stay selected.
			for (int i = 0; i < locfeeds.size(); i++) {
				if (AddRssFeedItemDialog.selectFeed(feeds, (RssFeedDefinition) locfeeds.get(i)))
					parentFeedTable.getSelectionModel().addSelectionInterval(i, i);
			}
		}
		parentFeedTable.getColumnModel().getColumn(0).setCellRenderer(new RssFeedCellRenderer());
		// The panel is created here rather than in layoutWidgets, which assumes it already exists.
		m_panel = new WAPanel();
	}
	
	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();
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
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(scrollPane, c);
		add(m_panel);		
	}
	
	/**
	 * Returns false only when no row is selected, after showing an error dialog. Otherwise the
	 * selected rows are mapped through the model to definitions, in selection order, and stored as
	 * the target feeds. An exception while building the list is printed and the method still
	 * returns true, and feed-item listeners are still told "target".
	 */
	public boolean validateData() {
		try {
			int rows[] = parentFeedTable.getSelectedRows();
			
			if (rows.length <= 0) {
				JOptionPane.showMessageDialog(this,
			            m_props.getProperty("TargFeedRequired.txt"),
			            m_props.getProperty("TargFeedReq.txt"),
			            JOptionPane.ERROR_MESSAGE);
				return false;
   		}
			Vector feeds = new Vector();
			
			for (int i = 0; i < rows.length; i++) {
				RssFeedDefinition rfd = 
					(RssFeedDefinition) ((RssFeedModel)parentFeedTable.getModel()).getObjectAt(rows[i]);
				feeds.add(rfd);			
			}
			
			if (newFeedItem != null)
				newFeedItem.setTargetFeeds(feeds);
			
			if (executeInfo != null)
				executeInfo.setTargetFeeds(feeds);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		if (m_wizard != null)
			m_wizard.fireFeedItemChangedListener("target");
		return true;
	}

	/**
	 * The help topic is the fully qualified class name.
	 */
	public String getHelpTopic() {
		return this.getClass().getName();
	}
}
