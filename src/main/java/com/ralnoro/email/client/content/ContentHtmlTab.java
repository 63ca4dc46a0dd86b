package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.visuals.common.browser.ExplorerPanel;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/**
 * Handles the HTML content of e-mail messages: the HTML source on the left and its rendered
 * preview on the right. The preview is a read-only editor pane or, when the browser preference is
 * 2 (Internet Explorer), an ExplorerPanel showing the rendered file. The panes, undo and
 * clipboard states are those of the text tab.
 */
public class ContentHtmlTab extends ContentTextTab implements HyperlinkListener
{
	private static final long serialVersionUID = 1L;

	/** Native browser for the preview; null when the Java preview pane is used */
	ExplorerPanel explorerPanel = null;

	/** Temp file holding the last rendered HTML */
	private File m_html_file = null;

	/**
	 * Creates the tab and loads the broadcast's HTML part into the source pane.
	 */
	public ContentHtmlTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception
	{
		super(emailServer, broadcast, ce, "text/html", "ce.html.splitwidth", ".html");

		// The native browser is used only when preferred and available.
		if (BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER) {
			try {
				explorerPanel = new ExplorerPanel();
				explorerPanel.setVisible(false);
				JPanel rightPanel = new JPanel();
				rightPanel.setLayout(new BorderLayout());
				rightPanel.add(explorerPanel, BorderLayout.CENTER);
				splitPane.setRightComponent(rightPanel);
			}
			catch (UnsatisfiedLinkError linkError) {
				linkError.printStackTrace();
				explorerPanel = null;
			}
		}

		renderedTextArea.addHyperlinkListener(this);

		try
		{
			// If the file cannot be created, setRenderedText skips writing it and
			// getRenderedFile returns null.
			m_html_file = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), ".html");
			m_html_file.deleteOnExit();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Activated links are ignored. Hovering shows the link in the status line.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ENTERED)
		{
			if (e.getURL() != null)
				ceditor.setStatus(e.getURL().toString());
		}
		else if (e.getEventType() == HyperlinkEvent.EventType.EXITED)
		{
			ceditor.setStatus(" ");
		}
	}

	/**
	 * Loads the HTML part of the broadcast into the source editor.
	 */
	public void init() throws Exception
	{
		if (m_broadcast == null)
			return;
		loadPart(textArea, m_server, m_broadcast.getHtmlPart(), m_broadcast.getHtmlEncoding());
	}

	/**
	 * Loads the named content part from the server into the pane, decoded with the encoding; a
	 * part that cannot be read throws. An empty name leaves the pane as it is.
	 */
	static void loadPart(ContentSourceEditorPane pane, BulkEmailServer server, String name, String encoding) throws Exception
	{
		if (name == null || name.equals(""))
			return;
		String content = "";
		try
		{
			BulkEmailServerRemoteStream stream = server.getServerStream(name);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream), copy);
			content = new String(copy.toByteArray(), encoding);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		pane.setSource(content);
		pane.setCaretPosition(0);
	}

	/**
	 * Shows the rendered HTML; see showRendered. The native browser shows the rendered file.
	 */
	public void setRenderedText(String text)
	{
		showRendered(renderedTextArea, m_html_file, text);
		try
		{
			if (explorerPanel != null && m_html_file != null)
				explorerPanel.getCanvas().setURL(m_html_file.toURI().toURL().toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the raw text to the file (when there is one) and shows it in the pane without style
	 * blocks, meta tags and self-closing slashes, which the pane's HTML kit does not handle.
	 */
	static void showRendered(JEditorPane pane, File file, String text)
	{
		try
		{
			if (file != null)
			{
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				PrintWriter out = new PrintWriter(w);
				out.write(text);
				out.close();
				w.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		String html = text;
		try
		{
			html = html.replaceAll("(?is)<style.*?</style>", "");
			html = html.replaceAll("(?is)<meta[^>]*>", "");
			html = html.replaceAll("\\s*/>", ">");
		}
		catch (Exception e)
		{
			html = text;
		}
		pane.setText(html);
		pane.setCaretPosition(0);
	}

	/**
	 * Shows or hides the native browser; does nothing for the Java preview.
	 */
	public void showit(boolean val)
	{
		if (explorerPanel != null)
			explorerPanel.showit(val);
	}

	/**
	 * Forces the preview to be redrawn: the native browser is hidden, shown and reloaded.
	 */
	public void refreshHard()
	{
		if (explorerPanel != null)
		{
			explorerPanel.setVisible(false);
			explorerPanel.setVisible(true);
			try
			{
				if (m_html_file != null)
					explorerPanel.getCanvas().setURL(m_html_file.toURI().toURL().toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		renderedTextArea.revalidate();
		renderedTextArea.repaint();
	}

	/**
	 * The file holding the HTML last rendered, or null if it could not be created.
	 */
	public File getRenderedFile()
	{
		return m_html_file;
	}

	/**
	 * Writes the pane's whole document to f as UTF-8, replacing what it held.
	 */
	public static void writeToFile(JEditorPane pane, File f) throws Exception
	{
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		PrintWriter out = new PrintWriter(w);
		Document doc = pane.getDocument();
		String text = doc.getText(0, doc.getLength());
		out.write(text);
		out.close();
		w.close();
	}

	/**
	 * Opens the current HTML source in the configured external HTML editor. While it runs the
	 * content editor refuses edits; when the editor exits and the file was saved, the source pane
	 * gets the new text (as one undoable change).
	 */
	public void editHtmlExternally()
	{
		try
		{
			final String encoding = m_broadcast.getHtmlEncoding();
			final File f = File.createTempFile("email_bes_copy_", ".html");
			f.deleteOnExit();
			Document doc = textArea.getDocument();
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), encoding);
			w.write(doc.getText(0, doc.getLength()));
			w.close();
			final long lastModified = f.lastModified();
			// The command is split on whitespace before the path is inserted, so the path stays one argument.
			java.util.StringTokenizer st = new java.util.StringTokenizer(ContentEditorActions.getEditorCommand());
			final String[] command = new String[st.countTokens()];
			for (int i = 0; i < command.length; i++)
				command[i] = Message.format(st.nextToken(), f.getAbsolutePath());

			ceditor.setExternalEditing(true);
			Thread t = new Thread() {
				public void run()
				{
					try
					{
						Process p = Runtime.getRuntime().exec(command);
						p.waitFor();
						if (f.lastModified() != lastModified)
						{
							final String text = BulkEmailUtils.getStreamString(new FileInputStream(f), encoding);
							SwingUtilities.invokeLater(new Runnable() {
								public void run()
								{
									getUndoHandler().compoundStart();
									textArea.setText(text);
									getUndoHandler().compoundEnd();
									textArea.setCaretPosition(0);
									textArea.refresh();
								}
							});
						}
					}
					catch (Exception e)
					{
						EmailServerClientUtils.postExceptionDialog(ContentHtmlTab.this, e);
					}
					finally
					{
						ceditor.setExternalEditing(false);
						f.delete();
					}
				}
			};
			t.start();
		}
		catch (Exception e)
		{
			ceditor.setExternalEditing(false);
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
}
