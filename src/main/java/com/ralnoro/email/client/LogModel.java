/*
 * Table model of the server log, showing each line as a timestamp column and an entry column. The
 * constructor fills it at once through refresh, which empties both vectors and reads the whole log
 * again. time_stamps and log_entries are parallel: each accepted line adds one element to each, so
 * their sizes always match and row i refers to the same line in both. Neither refresh nor
 * populateTableModel fires a table change event.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class LogModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	Vector log_entries = new Vector();
	Vector time_stamps = new Vector();

	public LogModel(BulkEmailServer emailServer) {
		m_server = emailServer;
		refresh(m_server);
	}

	public void refresh(BulkEmailServer emailServer) {
		log_entries.clear();
		// Trimming releases the capacity left over from a previous, larger log.
		log_entries.trimToSize();
		time_stamps.clear();
		time_stamps.trimToSize();
		m_server = emailServer;
		populateTableModel(m_server);
	}

	public void populateTableModel(BulkEmailServer emailServer) {
		try {
			if (emailServer != null) {
				BulkEmailServerRemoteStream rstream;
				String input;
				rstream = emailServer.getLogStream();
				BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(
						rstream);
				// The whole log is copied into memory before any line is parsed, and the reader
				// decodes it with the platform default charset.
				ByteArrayOutputStream copy = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(adapter, copy);
				InputStreamReader reader = new InputStreamReader(
						new ByteArrayInputStream(copy.toByteArray()));
				BufferedReader bufferedReader = new BufferedReader(
						reader);
				int pos;
				// each log line is split into its "[...]" timestamp and the remaining text
				while ((input = bufferedReader.readLine()) != null) {
					// For "[t1] sent", pos is 3, so the timestamp is "[t1]" and the entry is "
					// sent", with the leading space kept.
					pos = input.indexOf("]");
					// A line with no "]" is dropped and produces no row.
					if (pos != -1) {
						time_stamps.add(input.substring(0, pos + 1));
						log_entries.add(input.substring(pos + 1, input
								.length()));
					}
				}
			}
		} catch (Exception e) {
			// Rows read before a failure stay in the model.
			e.printStackTrace();
		}
	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return log_entries.size();
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0: return m_props.getProperty("LogModel.Timestamp.txt");
		case 1: return m_props.getProperty("LogModel.LogEntry.txt");
		default: return "";
		}
	}

	public Object getValueAt(int row, int col) {
		switch (col) {
		case 0: return time_stamps.get(row);
		case 1: return log_entries.get(row);
		default: return "";
		}
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
