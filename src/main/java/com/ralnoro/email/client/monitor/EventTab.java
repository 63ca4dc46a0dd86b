/*
 * A read-only, scrolling log view for the monitor. On construction it starts a background thread
 * that writes a start message and the server's current state. Turning on full-log mode puts the
 * server's whole log stream above a "<-- MONITOR LOG -->" marker, and the monitor's own text goes
 * below it. getMonitorLog recovers the text after that marker when full-log mode is turned off or
 * the view is refreshed. m_full_log records which of the two layouts the text area holds.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerState;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.sql.Timestamp;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class EventTab 
extends JScrollPane
{
	private static final long serialVersionUID = 1L;
	private LogTextArea textArea = new LogTextArea();	
	private BulkEmailMonitor monitor;
	/**
	 * True while the text area holds the server log, the marker and the monitor text; false while
	 * it holds only the monitor text.
	 */
	private boolean m_full_log = false;

	/*-------------------------------------------------------->>Life Cycle Section */
	public EventTab(BulkEmailMonitor emailMonitor){
		super();
		this.monitor = emailMonitor;

		getViewport().add(textArea, null);
		textArea.setEditable(false);
		// Initial server status is fetched on a separate thread
		InitThread it = new InitThread();
		it.start();
		LogTabPopup popup = new LogTabPopup(monitor);
		textArea.addMouseListener(popup);
		
	}
	
	/*-------------------------------------------------------->>Public Section */
	public JTextArea getTextArea(){return textArea;}
	
	/**
	 * Replaces all text with a formatted start message (timestamp and server host), then appends a
	 * timestamped line with the server's printable state. An exception at any step is printed, and
	 * whatever text was set before it stays.
	 */
	public void initTab(){
		textArea.setText("");
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		try{
			textArea.setText(EmailServerClientUtils.formatMessage("Started.txt", ts.toString(), monitor.getConnectionInfo().getServerHost()));			
			BulkEmailServerState s = monitor.getServerInterface().getServerStatus();
			// A fresh timestamp is taken after the remote status call returns, so this line shows
			// when the state was received.
			ts = new Timestamp(System.currentTimeMillis());
			textArea.setText(textArea.getText() + "["+ ts +"] "+s.getPrintableState()+"\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFullLog(boolean fl){
		// The layout changes only on a real switch, so repeated calls with the same value leave
		// the text alone.
		if (fl && ! m_full_log){
			try{
				monitor.setBusy(true);
				BulkEmailServerRemoteStream rs = monitor.getServerInterface().getLogStream();
				BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rs);
				String l = BulkEmailUtils.getStreamString(adapter,"UTF-8");
				// The existing text becomes the monitor part: "A\n" becomes "<-- FULL SERVER LOG
				// -->\nL\n<-- MONITOR LOG -->\nA\n".
				textArea.setText("<-- FULL SERVER LOG -->\n"+l+"\n<-- MONITOR LOG -->\n"+textArea.getText());
				monitor.setBusy(false);
			} catch (Exception e){
				monitor.setBusy(false);
				e.printStackTrace();
				// Returning here skips the flag update below, so a failed fetch leaves the mode
				// off.
				return;
			}
		}else if (! fl && m_full_log){			
			textArea.setText(getMonitorLog(textArea.getText()));			
		}
		
		m_full_log = fl;
	}
	
	public boolean getFullLog(){
		return m_full_log;
	}
	/**
	 * Returns the text after the first marker, so "X\n<-- MONITOR LOG -->\nY" gives "Y". Text
	 * without the marker is returned unchanged.
	 */
	private String getMonitorLog(String full){
		String breaker = "\n<-- MONITOR LOG -->\n";
		int idx = full.indexOf(breaker);
		if (idx == -1) return full;
		return full.substring(idx + breaker.length(), full.length());
	}
	
	/**
	 * Acts only in full-log mode. It reads the whole server log again and rebuilds the text,
	 * keeping the monitor part taken before the fetch. In monitor-only mode it does nothing.
	 */
	public void refresh(){
		String ml = getMonitorLog(textArea.getText());
		if (m_full_log){
			try{
				monitor.setBusy(true);
				BulkEmailServerRemoteStream rs = monitor.getServerInterface().getLogStream();
				BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rs);
				String l = BulkEmailUtils.getStreamString(adapter,"UTF-8");
				textArea.setText("<-- FULL SERVER LOG -->\n"+l+"\n<-- MONITOR LOG -->\n"+ml);
				monitor.setBusy(false);
			} catch (Exception e){
				monitor.setBusy(false);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Empties both parts of the text but leaves m_full_log as it is.
	 */
	public void clear(){
		textArea.setText("");
	}
	
	/*------------------------------------------------------->>Private Section */
	
	private class InitThread extends Thread{
		/**
		 * Runs initTab so that the remote status call does not run on the thread that builds the
		 * tab.
		 */
		public void run(){
			try{
				initTab();				
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
