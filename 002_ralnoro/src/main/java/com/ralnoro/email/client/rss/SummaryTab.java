/*
 * Shows one RSS feed's statistics: a label with the feed's request total and a table of its items,
 * both fetched from the BulkEmailServer on an InitThread and applied to the Swing widgets through
 * invokeLater. The refresh button runs the same load again. The data button, or a double-click on
 * an item row, opens a JDBCTableViewer on the feed's response table. That query runs through a
 * ProgressDialog that is handed the name "submitSQLImmediate" and an argument array, filtered by
 * feed moniker or by item moniker. Connections behind open viewers are kept in conList until
 * close() releases them.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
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

public class SummaryTab extends JPanel
implements ActionListener,MouseListener {
    
	private static final long serialVersionUID = 1L;
	private JLabel summaryLabel = null;
    /**
     * Last summary loaded by InitThread; it keeps its old value when a later load fails, and is
     * null until the first load succeeds.
     */
    private RssFeedSummary summary = null;
    private RssFeedDefinition feed = null;
	private JScrollPane m_scrollPane;
	private JButton m_refreshButton;
	private JButton m_dataButton;
	private JTable summaryTable = null;

	
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailServer server = null;
	/**
	 * Connections left open because an open viewer still holds their result set; close() releases
	 * them.
	 */
	private Vector conList = new Vector();
	
    /**
     * initPanel must run before the thread starts, because the thread's invokeLater block writes
     * to summaryLabel and summaryTable.
     */
    public SummaryTab(BulkEmailServer server, RssFeedDefinition feed) {
    	this.feed = feed;
    	this.server = server;
    	initPanel();
        InitThread it = new InitThread();
        it.start();
    }
    
    /**
     * Closes every kept connection and ignores any single failure so the rest are still closed;
     * entries are not removed from the list.
     */
    public void close() {
    	try {
    		for(int i = 0; i < conList.size(); i++) {
        		if(Boolean.getBoolean("sem.debug")) System.out.println("NOTE: Closing connection " + i);
    			Connection c = (Connection)conList.get(i);
    			try { c.close(); } catch(Exception ignore) {}
    		}
    	} catch(Exception e) {
    		
    	}
    }
    
    private void initPanel() {
        summaryLabel = new JLabel("Loading...");
        summaryTable = new JTable();
    	m_scrollPane = new JScrollPane(summaryTable);
    	summaryTable.setPreferredScrollableViewportSize(new Dimension(300, 220));
       	summaryTable.addMouseListener(this);

    	
    	m_refreshButton = new JButton();
    	m_refreshButton.addActionListener(this);
    	m_refreshButton.setBorderPainted(false);
    	m_refreshButton.setPreferredSize(new Dimension(17, 17));
    	
    	m_dataButton = new JButton();
    	m_dataButton.setPreferredSize(new Dimension(17, 17));
    	m_dataButton.addActionListener(this);
    	m_dataButton.setBorderPainted(false);
    	
    	try {
    		ImageIcon ic = null;
    		ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/refresh.gif"));
    		m_refreshButton.setIcon(ic);
    		ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/TableViewer16.gif"));
    		m_dataButton.setIcon(ic);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	    	
        // One constraints object is reused for all three components; GridBagLayout copies it on
        // add, and each block below resets every field it relies on.
        GridBagConstraints c = new GridBagConstraints();
        
        JPanel bpanel = new JPanel();
        bpanel.add(m_refreshButton);
        bpanel.add(m_dataButton);
        int row = 0;
        // Width weight for the item table, five times the weight of the label and button cells.
        int heavy = 5;

		setLayout(new GridBagLayout());
		
        // Summary label
	    c.weightx = 1.0;
	    c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 0);
        add(summaryLabel,c);
        
        // Buttons
	    c.weightx = 1.0;
	    c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 2, 0, 2);
        add(bpanel,c);
		row++;
    	
        // Feed item table
	    c.weightx = heavy;
	    c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 5, 0, 0);
        add(m_scrollPane,c);
        
    }
    
    public void refresh() {
        Thread t = new InitThread();
        t.start();
    }

    /**
     * Loads the summary and items off the event thread, then builds the table model and label text
     * and hands them to the event thread.
     */
    private class InitThread extends Thread {
    	public void run() {
    		// Disabled while loading so repeated clicks do not start overlapping loads. It is
    		// enabled again at the end of run(). The Swing changes are made on the event thread;
    		// the server calls stay on this one.
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				m_refreshButton.setEnabled(false);
    			}
    		});
    		// Starts as an empty Vector so a failed server call still yields an empty table rather
    		// than a null model.
    		Vector items = new Vector();
    		try {
    			summary = server.getRssFeedSummary(feed);	
    			items = server.getRssFeedItems(feed.getMoniker());
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		long total = 0;
    		// With no summary (for example the first load threw) the label reports 0 requests.
    		if(summary != null) {
    			total = summary.getNumberFeedRequests();
    		}
    		String text = EmailServerClientUtils.formatMessage("RssSummary.TopMessage.txt", Long.toString(total));
    		
            RssFeedItemModel model = new RssFeedItemModel(items, summary);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    summaryLabel.setText(text);
                    summaryTable.setModel(model);
                    // The renderer is set after setModel, because a new model makes JTable rebuild
                    // its columns and would drop an earlier renderer.
                    summaryTable.getColumnModel().getColumn(0).setCellRenderer(new RssItemCellRenderer());
                    // Auto-resize is off so the fixed widths hold (300 px for the item column, 100
                    // px for each other one) and the scroll pane scrolls sideways instead.
                    summaryTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    TableColumn column = null;
                    for (int i = 0; i < summaryTable.getColumnModel().getColumnCount(); i++) {
                        column = summaryTable.getColumnModel().getColumn(i);
                        switch(i) {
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
    
    public void run() {
    	
    }

    
	/**
	 * A double-click on the table opens the response rows for the first selected item only; a
	 * double-click with no selection does nothing.
	 */
	public void mousePressed(MouseEvent e) {

		if (e.getClickCount() == 2
				&& e.getSource() instanceof JTable) {
			int[] rows = summaryTable.getSelectedRows();
			if (rows.length > 0) {
				RssItem feedItem = (RssItem) ((RssFeedItemModel) summaryTable
						.getModel()).getObjectAt(rows[0]);

				String tit = m_props
						.getProperty("RssSummary.ProgressTitle.txt");
				String msg = m_props
						.getProperty("RssSummary.ProgressMessage.txt");

				ProgressDialog m_OpRequestUI = null;

				Dialog d = StaticUtils.getParentDialog(this);

				m_OpRequestUI = new ProgressDialog(d, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
				// Two arguments, the dialog and the item moniker, match the item-filtered
				// submitSQLImmediate overload.
				Object[] plist = new Object[2];
				plist[0] = m_OpRequestUI;
				plist[1] = feedItem.getMoniker();
				m_OpRequestUI.exec(this, "submitSQLImmediate", plist);

			}

		}
	}
	
    /**
     * Starts itself from the constructor, so creating one is enough to show the viewer and bring
     * it to the front on a separate thread.
     */
    private class ToFront extends Thread {
    	JDBCTableViewer m_vt = null;
    	public ToFront(JDBCTableViewer vt) {
    		m_vt = vt;
    		start();
    	}
    	public void run() {
    		m_vt.show();
    		m_vt.toFront();
    	}
    }

    
    public void actionPerformed(ActionEvent e) {
    	if(e.getSource() == m_refreshButton) {
    		refresh();
    	} else if(e.getSource() == m_dataButton) {
			String tit = m_props
			.getProperty("RssSummary.ProgressTitle.txt");
			String msg = m_props
			.getProperty("RssSummary.ProgressMessage.txt");

			ProgressDialog m_OpRequestUI = null;

			Dialog d = StaticUtils.getParentDialog(this);

			m_OpRequestUI = new ProgressDialog(d, msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
			// A single argument matches the overload that filters by the whole feed's moniker.
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			m_OpRequestUI.exec(this, "submitSQLImmediate", plist);
    		
     	}
    }

	public void mouseClicked(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Opens a response-table viewer for every row whose RSS column equals the feed moniker, using
	 * a fresh connection from the server's response provider.
	 */
	public void submitSQLImmediate(ProgressDialog pdlg) {
		Connection c = null;
		try {
			BulkEmailDataProvider p = server.getResponseProvider();
			c = BulkEmailUtils.getDataConnection(p);
	        String sql = "SELECT * FROM " + feed.getResponseTable() + " where (RSS=?)";
			PreparedStatement s = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
	        // For a MySQL driver, a fetch size of Integer.MIN_VALUE makes Connector/J stream rows
	        // one at a time instead of loading the whole result into memory.
	        if (c.getClass().toString().indexOf("mysql") != -1) {
		        s.setFetchSize(Integer.MIN_VALUE);
            } 			
			s.setString(1, feed.getMoniker());
			ResultSet rs = s.executeQuery();
			JDBCTableViewer vt = new JDBCTableViewer(null,rs,sql);

			pdlg.dispose();
			new ToFront(vt);
			// The connection is kept open, not closed, because closing it would also close the
			// result set the viewer is reading.
			conList.add(c);
		} catch(Exception ex) {
			if(pdlg != null) pdlg.dispose();
 	    	EmailServerClientUtils.postExceptionDialog(this, ex);
 	    	if(c != null) try { c.close(); } catch(Exception ignore) {}
		}
	}

	/**
	 * Same flow as the feed-wide overload, but it keeps only rows whose ITEM column equals the
	 * given item moniker.
	 */
	public void submitSQLImmediate(ProgressDialog pdlg, String itemMoniker) {
		Connection c = null;
		try {
			BulkEmailDataProvider p = server.getResponseProvider();
			c = BulkEmailUtils.getDataConnection(p);
	        String sql = "SELECT * FROM " + feed.getResponseTable() + " where (ITEM=?)";
			PreparedStatement s = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
	        if (c.getClass().toString().indexOf("mysql") != -1) {
		        s.setFetchSize(Integer.MIN_VALUE);
            } 			
			s.setString(1, itemMoniker);
			ResultSet rs = s.executeQuery();
			JDBCTableViewer vt = new JDBCTableViewer(null,rs,sql);

			pdlg.dispose();
			new ToFront(vt);
			conList.add(c);

		} catch(Exception ex) {
			if(pdlg != null) pdlg.dispose();
	    	EmailServerClientUtils.postExceptionDialog(this, ex);
			if(c != null) try { c.close(); } catch(Exception ignore) {}
		}
	}

}
