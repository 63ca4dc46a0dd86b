package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * The tab that shows the summary of the rss feed
 */
public class SummaryTab extends JPanel 
							implements ActionListener, 
										MouseListener
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The label which gives the summary
	 */
	private JLabel summaryLabel = null;
	
	/**
	 * The actual summary data
	 */
	private RssFeedSummary summary = null;
	
	/**
	 * The feed we are monitoring
	 */
	private RssFeedDefinition feed = null;
	
	
	/**
	 * The scroll pane for the summary table
	 */
	private JScrollPane m_scrollPane;
	
	/**
	 * Button to refresh the summary data.
	 */
	private JButton m_refreshButton;
	
	/**
	 * Button to view the rss data.
	 */
	private JButton m_dataButton;

	
	/**
	 * The summary data table
	 */
	private JTable summaryTable = null;
	
	/**
	 * The language properties
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	
	private BulkEmailServer server = null;
	
	
	/**
	 * Connections kept open for the data viewers
	 */
	private Vector conList = new Vector();
	
	/**
	 * Create a summary panel 
	 *
	 */
	public SummaryTab(BulkEmailServer server,
					  RssFeedDefinition feed)
	{
		super();
		

		this.feed = feed;
		this.server = server;
		 initPanel();
		
		//start the initial loading thread
		InitThread it = new InitThread();
		// Loading runs on its own thread so the constructor returns without waiting for the
		// server. The label shows "Loading..." until the thread replaces it.
		it.start();
		
	}//end constructor
	
	
	/**
	 * Externaly called to 
	 * close opened connections
	 *
	 */
	public void close() 
	{
		try	
		{
			for(int i=0; i<conList.size(); i++)
			{
				// Boolean.getBoolean reads the system property sem.debug, so this output appears
				// only when it is set to true.
				if(Boolean.getBoolean("sem.debug"))
					System.out.println("NOTE: Closing connection "+i);
				Connection c = (Connection)conList.get(i);
				// Each close is guarded on its own, so one failing connection does not stop the
				// rest from being closed.
				try { c.close(); } catch(Exception dummy) {}
			}
		}
		catch(Exception xxx) {}
	}
	
	/**
	 * Create the necessary objects
	 * and prepare the dialog.
	 */
	private void initPanel()
	{
		summaryLabel = new JLabel("Loading...");
		summaryTable = new JTable();
		
		m_scrollPane = new JScrollPane(summaryTable);
		summaryTable.setPreferredScrollableViewportSize(new Dimension(300, 220));
		
		summaryTable.addMouseListener(this);
		
		
		
		  // Construct buttons.
		m_refreshButton = new JButton();
		m_refreshButton.addActionListener(this);
		m_refreshButton.setBorderPainted(false);
		m_refreshButton.setPreferredSize(new Dimension(17, 17));
		
		m_dataButton = new JButton();
		m_dataButton.setPreferredSize(new Dimension(17, 17));
		m_dataButton.addActionListener(this);
		m_dataButton.setBorderPainted(false);
		
		try{
			ImageIcon ic  = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/refresh.gif"));
			m_refreshButton.setIcon( ic );
			
			
			ic  = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/TableViewer16.gif"));
			m_dataButton.setIcon( ic );
			
		}catch(Exception e) { e.printStackTrace(); }
		
		
		GridBagConstraints c = new GridBagConstraints();
		
		
		JPanel bpanel = new JPanel();
		bpanel.add(m_refreshButton);
		bpanel.add(m_dataButton);
		
		
		
		int row = 0;
		int heavy=5;
		
		setLayout(new GridBagLayout());
		
		c.weightx = 1; 
		c.gridx = 0; 
		c.gridy = row; 
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST; 
		c.weighty = 1; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,10,0,0); // padding
		add(summaryLabel, c);
		
		c.weightx = 1; 
		c.gridx = 1; 
		c.gridy = row; 
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.EAST; 
		c.weighty = 1; 
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,2,0,2); // padding
		add(bpanel, c);
		
		row++;
		
		// The table row spans both columns and gets weightx 5, so it takes most of any extra
		// width.
		c.weightx = heavy; 
		c.gridx = 0; 
		c.gridy = row; 
		c.gridwidth = 2; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST; 
		c.weighty = 1; 
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,5,0,0); // padding
		add(m_scrollPane, c);
		
		
		
		
	}//end init panel
	
	
	/**
	 * Refresh the data from the thread
	 *
	 */
	public void refresh()
	{
		Thread t = new SummaryTab.InitThread();
		t.start();
	}

	/**
	 * Do the bulk of the generation of the panel
	 */
	private class InitThread extends Thread
	{
		/**
		 * Loads the summary and the feed items into the table
		 */
		public void run()
		{
			// The button is disabled while loading so it cannot start a second thread over the
			// same table. It is re-enabled at the end. The Swing changes are made on the event
			// thread; the server calls stay on this one.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_refreshButton.setEnabled(false);
				}
			});
			Vector items = new Vector();
			try { 
				// If the summary call fails, summary keeps its previous value (null on the first
				// load) and items stays empty. With no summary, the label is built with a total of
				// 0.
				summary = server.getRssFeedSummary(feed); 
				items = server.getRssFeedItems(feed.getMoniker());
			} catch(Exception e) { e.printStackTrace(); }
			long total = 0;
			if(summary != null)
				total = summary.getNumberFeedRequests();
			String text = EmailServerClientUtils.formatMessage("RssSummary.TopMessage.txt",Long.toString(total));
			RssFeedItemModel model = new RssFeedItemModel(items, summary);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					summaryLabel.setText(text);
					summaryTable.setModel(model);
					summaryTable.getColumnModel().getColumn(0).setCellRenderer(new RssItemCellRenderer());
					// With auto-resize off, the preferred widths set below hold: 300 for the item column
					// and 100 for each other one. The scroll pane scrolls sideways when they exceed its
					// width.
					summaryTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					TableColumn column = null;
					for (int i = 0; i < summaryTable.getColumnModel().getColumnCount(); i++) 
					{
						column = summaryTable.getColumnModel().getColumn(i);
						switch( i )
						{
							case 0:
								column.setPreferredWidth(300);
								break;
							default:
								column.setPreferredWidth(100);
								break;
						}
					}
					m_refreshButton.setEnabled(true);
				}
			});
			
		}
	}
	
	public void run(){}



	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) 
	{
		//Is it a double-click event?
		if((e.getClickCount()==2) && (e.getSource() instanceof JTable))
		{
			//Find what was selected
			int[] rows = summaryTable.getSelectedRows();
			// When several rows are selected, only the first is opened.
			if (rows.length > 0) 
			{
				//Get chosen feed item
				RssItem feedItem = (RssItem)((RssFeedItemModel)summaryTable.getModel()).getObjectAt(rows[0]);
				
				String tit = m_props.getProperty("RssSummary.ProgressTitle.txt");
				String msg = m_props.getProperty("RssSummary.ProgressMessage.txt");
				ProgressDialog m_OpRequestUI = null;
				Dialog d = StaticUtils.getParentDialog(this);
				m_OpRequestUI = new ProgressDialog(d, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
				Object[] plist = new Object[2];
				plist[0] = m_OpRequestUI;
				plist[1] = feedItem.getMoniker();
				// The method name and the two-element argument array pick the submitSQLImmediate
				// overload that takes an item moniker. Renaming that method or changing its
				// parameters has to be mirrored here.
				m_OpRequestUI.exec(this, "submitSQLImmediate", plist);
			}
		}
	}

	/**
	 * Class designed to bring
	 * the specified frame to the "front"
	 */
	private class ToFront extends Thread
	{
		JDBCTableViewer m_vt = null;
		
		public ToFront(JDBCTableViewer vt)
		{
			m_vt = vt;
			// The thread starts itself, so constructing a ToFront is enough to show the viewer.
			start();
		}
		
		/**
		 * Show the viewer and bring it to the front
		 */
		public void run()
		{
			 m_vt.show();
			 m_vt.toFront();
		}
	}

	/**
	 * Handle buttons and other events
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if (e.getSource() == m_refreshButton) 
		{
			this.refresh();
		} //end if refresh button
		else if(e.getSource() == m_dataButton)
		{
			
			String tit = m_props.getProperty("RssSummary.ProgressTitle.txt");
			String msg = m_props.getProperty("RssSummary.ProgressMessage.txt");
			ProgressDialog m_OpRequestUI = null;
			Dialog d = StaticUtils.getParentDialog(this);
			m_OpRequestUI = new ProgressDialog(d, msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			// A one-element argument array selects the overload without a moniker, which shows all
			// responses for the feed.
			m_OpRequestUI.exec(this, "submitSQLImmediate", plist);
		} //end else if data button
	}//end actionPerformed

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}
	
	public void submitSQLImmediate(ProgressDialog pdlg)
	{
		Connection c = null;
 		try {
			BulkEmailServerConfig sc = server.getConfigObject();
			BulkEmailDataProvider p = BulkEmailUtils.getServletProvider(sc.getTrackerHREF());
			c = BulkEmailUtils.getDataConnection(p);
			//the moniker is passed as a bound parameter
			String sql = "SELECT * FROM "+feed.getResponseTable()+" where (RSS=?)";
			PreparedStatement s = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			// A fetch size of Integer.MIN_VALUE on a forward-only, read-only statement makes the
			// MySQL driver stream rows one at a time instead of loading the whole result into
			// memory. The driver is recognised only by its class name containing "mysql".
			if(c.getClass().toString().indexOf("mysql") != -1)
			s.setFetchSize(Integer.MIN_VALUE);
			s.setString(1, String.valueOf(feed.getMoniker()));
			ResultSet rs = s.executeQuery();
			JDBCTableViewer vt = new JDBCTableViewer(null, rs, sql);
			pdlg.dispose();
			new ToFront(vt);
			// The connection stays open because the viewer reads from the live result set. It is
			// added to conList only once the viewer exists, and close() releases it later. On
			// failure it is closed in the catch below.
			conList.add(c);
		}
		catch(Exception ex) 
		{
			if(pdlg != null)
				pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, ex);
			if(c != null) try { c.close(); } catch(Exception dummy) {}
		}
	}
	
	public void submitSQLImmediate(ProgressDialog pdlg, String itemMoniker)
	{
		Connection c = null;
 		try {
			BulkEmailServerConfig sc = server.getConfigObject();
			BulkEmailDataProvider p = BulkEmailUtils.getServletProvider(sc.getTrackerHREF());
			c = BulkEmailUtils.getDataConnection(p);
			//the moniker is passed as a bound parameter
			String sql = "SELECT * FROM "+feed.getResponseTable()+" where (ITEM=?)";
			PreparedStatement s = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			if(c.getClass().toString().indexOf("mysql") != -1)
			s.setFetchSize(Integer.MIN_VALUE);
			s.setString(1, String.valueOf(itemMoniker));
			ResultSet rs = s.executeQuery();
			JDBCTableViewer vt = new JDBCTableViewer(null, rs, sql);
			pdlg.dispose();
			new ToFront(vt);
			conList.add(c);
		}
		catch(Exception ex) 
		{
			if(pdlg != null)
				pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, ex);
			if(c != null) try { c.close(); } catch(Exception dummy) {}
		}
	}
}
