/*
 * Edits the URL stored in a link resource. A background thread reads the file's content from the
 * server stream as UTF-8, trims it, and keeps it both in the editable pane and as the baseline in
 * m_original. doOK compares the trimmed pane text with that baseline; on a change it opens the URL
 * to check it, writes the text as UTF-8 bytes and uploads them to the group under the file's
 * current name, then makes the text the new baseline. PropertiesTabber.doOK calls this before the
 * general and web tabs, so a false return stops the whole save.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LinkTab extends JPanel{
	
	public LinkTab(BulkEmailServer server, ResourceGroup group, RemoteFile file, RemoteFileProperties rmf) {
		m_server = server;
		m_file = file;
		m_group = group;
		m_rmf = rmf;
		m_edit_pane = new JEditorPane();
		m_sp = new JScrollPane(m_edit_pane);	
		setLayout(new BorderLayout());
		add(m_sp,BorderLayout.CENTER);
		m_edit_pane.setEditable(true);
		InitThread it = new InitThread();
		it.start();
	}
	
	private class InitThread extends Thread {
		public void run() {
			try {
				BulkEmailServerRemoteStream rs = m_server.getServerStream(m_file.getUrl());
				InputStream is = new BulkEmailServerStreamAdapter(rs);
				// If reading fails, m_original stays null, and doOK then treats any pane text as a
				// change because equals against null is false.
				m_original = BulkEmailUtils.getStreamString(is, "UTF-8");
				m_original = m_original.trim();
				m_edit_pane.setContentType("text/plain");
				m_edit_pane.setText(m_original);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean doOK() {
		try {
			String cur = m_edit_pane.getText();
			cur = cur.trim();
			if (cur.equals(m_original) == false) {
				// Text without a known protocol throws here, and an unreachable URL throws when
				// opened, so nothing is uploaded; the exception goes to the dialog and doOK
				// returns false.
				URL vUrl = new java.net.URL(cur);
				InputStream istream = vUrl.openStream();
				istream.close();
				ByteArrayOutputStream ldata = new ByteArrayOutputStream();
				OutputStreamWriter w = new OutputStreamWriter(ldata, "UTF-8");
				PrintWriter out = new PrintWriter(w);
				out.write(cur);
				// Closing the PrintWriter flushes the encoded bytes into ldata before toByteArray
				// reads them.
				out.close();
				w.close();
				istream = new ByteArrayInputStream(ldata.toByteArray());
				// The file is fetched again from the properties holder so the upload uses the name
				// it holds now, not the one passed to the constructor.
				m_file = m_rmf.getRemoteFile();
				BulkEmailServerRemoteStreamImpl rstream = new BulkEmailServerRemoteStreamImpl(istream);
				m_server.updateResourceFile(m_group, m_file.getName(), rstream);
				// The baseline moves only after the upload returns, so pressing OK again with the
				// same text skips the server.
				m_original = cur;
			}
			return true;
		}
		catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
		return false;
	}
	
	private BulkEmailServer m_server = null;
	private RemoteFile m_file = null;
	private JEditorPane m_edit_pane = null;
	private JScrollPane m_sp = null;
	private String m_original = null;
	private ResourceGroup m_group = null;
	private RemoteFileProperties m_rmf = null;
	private static final long serialVersionUID = 1L;

}
