/*
 * Shows a read-only preview of an image resource. The constructor builds the pane and starts a
 * thread that loads the image from the file's test URL, with "img.jsp" replaced by "res.jsp", and
 * fills the pane with HTML giving the image size and the image; any failure only prints a stack
 * trace and leaves the pane empty.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImageTab extends JPanel{
	
	public ImageTab(BulkEmailServer server, RemoteFile file) {
		m_server = server;
		m_file = file;
		m_edit_pane = new JEditorPane();
		m_sp = new JScrollPane(m_edit_pane);	
		setLayout(new BorderLayout());
		add(m_sp,BorderLayout.CENTER);
		m_edit_pane.setEditable(false);
		InitThread it = new InitThread();
		it.start();
	}
	
	private class InitThread extends Thread {
		public void run() {
			try {
				String url = m_file.getResourceTestUrl(m_server);
				// replaceAll reads its first argument as a regular expression, so the dot matches
				// any character.
				url = url.replaceAll("img.jsp", "res.jsp");
				// Building an ImageIcon from a URL waits for the load, so the sizes below are
				// known; a failed load reports -1 for both.
				ImageIcon ic = new ImageIcon(new URL(url));
				String size = EmailServerClientUtils.formatMessage("ImageSize.txt", Integer.toString(ic.getIconWidth()), Integer.toString(ic.getIconHeight()));
				String html = "<html><body><center><p>" + size + "<p><img src=\"" + url + "\"></body></html>";
				// The content type is set before the text so the string is parsed as HTML.
				m_edit_pane.setContentType("text/html");
				m_edit_pane.setText(html);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private BulkEmailServer m_server = null;
	private RemoteFile m_file = null;
	private JEditorPane m_edit_pane = null;
	private JScrollPane m_sp = null;
	private static final long serialVersionUID = 1L;

}
