package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.history.HistoryReportData;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * This is the container panel for either the response summary panel
 * or the NoSummaryPanel (depending on whether the broadcast was executed).
 * 
 */
public class SummaryTab extends JPanel{
	private static final long serialVersionUID = 1L;

	/**
	 * Actual response summary panel for executed broadcasts
	 */
	private ExecuteResponseSummaryPanel SummaryPanel;
	/**
	 * Panel that is instanced if no response history exists
	 */
	private NoSummaryPanel noSummaryPanel;
	/**
	 * HistoryReportData for broadcast
	 */
	private HistoryReportData reportData = null;
	/**
	 * BulkEmailBroadcast this panel represents
	 */
	private BulkEmailBroadcast broadcast = null;
	
	/**
	 * Initializes a new panel and creates a thread that
	 * will populate it.
	 * 
	 * @param reportData HistoryReportData for broadcast
	 * @param broadcast BulkEmailBroadcast populated by this panel
	 */
	public SummaryTab( HistoryReportData reportData, BulkEmailBroadcast broadcast ) {
		this.reportData = reportData;
		this.broadcast = broadcast;

		// populate this panel on a new thread
		InitThread t = new InitThread();
		// The constructor returns before any child panel exists, so the tab stays empty until
		// initialize() runs on this thread.
		t.start();
	}

	private class InitThread extends Thread {
		@Override
		public void run() {
			initialize();
		}
	}
	
	/**
	 * instance either the summary panel or the NoSummaryPanel
	 * depending on whether history exists.
	 */
	protected void initialize() {
		this.setLayout( new BorderLayout() );
		try {
			// History counts as present only when the last execution date is positive; null report
			// data or a date of 0 shows NoSummaryPanel instead.
			if( this.reportData!=null && this.reportData.getDateLastExecuted() > 0L ) {
				this.SummaryPanel = new ExecuteResponseSummaryPanel( this.reportData, this.broadcast  );
				this.add( this.SummaryPanel, BorderLayout.CENTER );
			}
			else {
				this.noSummaryPanel = new NoSummaryPanel( this.broadcast );
				this.add( this.noSummaryPanel, BorderLayout.CENTER );
			}
		} catch( Exception e ) {
			// Any failure is only printed, and the tab is left with no child panel.
			e.printStackTrace();
		}
	}
}
