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
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

/**
 * Handles the HTML content of e-mail messages: the HTML source on the left and its rendered
 * preview on the right. The preview is a read-only editor pane or, when the browser preference is
 * 2 (Internet Explorer), an ExplorerPanel showing the rendered file.
 */
public class ContentHtmlTab extends JPanel implements HyperlinkListener, CaretListener, FocusListener
{
	private static final long serialVersionUID = 1L;

	/** Editor pane for the HTML source */
	private ContentSourceEditorPane textArea = null;

	private ContentOutputEditorPane renderedTextArea = null;

	/** Native browser for the preview; null when the Java preview pane is used */
	ExplorerPanel explorerPanel = null;

	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	private BulkEmailServer m_server = null;

	private BulkEmailBroadcast m_broadcast = null;

	/** Temp file for the source */
	private File m_temp_file = null;

	/** Temp file holding the last rendered HTML */
	private File m_html_file = null;

	private UndoHandler undoHandler;

	private UndoManager undo = new UndoManager();

	private ContentEditor ceditor = null;

	private JEditorPane textAreaWithFocusLast = null;

	/**
	 * Creates the tab and loads the broadcast's HTML part into the source pane.
	 */
	public ContentHtmlTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception
	{
		super();

		textArea = new ContentSourceEditorPane("text/html", ce);
		renderedTextArea = new ContentOutputEditorPane();

		m_broadcast = broadcast;
		m_server = emailServer;
		ceditor = ce;

		undoHandler = new UndoHandler(undo, ce, textArea);
		// The initial load happens while the undo handler is paused.
		undoHandler.pause();
		textArea.setUndoHandler(undoHandler);
		textArea.setEditable(true);
		textArea.setSource("");

		JScrollPane sp = new JScrollPane(textArea);

		renderedTextArea.setEditable(false);
		renderedTextArea.setContentType("text/html");

		JScrollPane sp2 = new JScrollPane(renderedTextArea);

		// The native browser is used only when preferred and available.
		if (BrowserUtils.getBrowserPreference() == 2) {
			try {
				explorerPanel = new ExplorerPanel();
				explorerPanel.setVisible(false);
			}
			catch (UnsatisfiedLinkError linkError) {
				linkError.printStackTrace();
				explorerPanel = null;
			}
		}

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(sp, BorderLayout.CENTER);
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		if (explorerPanel == null)
			rightPanel.add(sp2, BorderLayout.CENTER);
		else
			rightPanel.add(explorerPanel, BorderLayout.CENTER);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(rightPanel);
		// The same key is written by savePreferences(); 425 when none is stored.
		splitPane.setDividerLocation(ceditor.getPreferences().getInt("ce.html.splitwidth", 425));
		splitPane.setOneTouchExpandable(true);

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, splitPane);

		renderedTextArea.addHyperlinkListener(this);

		init();

		undoHandler.resume();

		textArea.addCaretListener(this);
		textArea.addFocusListener(this);
		renderedTextArea.addFocusListener(this);
		renderedTextArea.addCaretListener(this);

		TextPanePopup tePopup = new TextPanePopup(textArea, ce);
		TextPanePopup rtePopup = new TextPanePopup(renderedTextArea, ce);
		textArea.addMouseListener(tePopup);
		renderedTextArea.addMouseListener(rtePopup);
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

	public void focusLost(FocusEvent e)
	{
		// Paste is turned off only when focus goes from the source pane to the rendered pane.
		if (e.getSource() == textArea)
		{
			if (renderedTextArea.hasFocus())
				ceditor.setPasteState(false);
			else
				ceditor.setPasteState(true);
		}
	}

	public void focusGained(FocusEvent e)
	{
		textAreaWithFocusLast = (JEditorPane) e.getSource();
		if (e.getSource() == textArea)
		{
			ceditor.setPasteState(canPaste());
		}
	}

	public void caretUpdate(CaretEvent ce)
	{
		JEditorPane source = null;
		int start = ce.getDot();
		int end = ce.getMark();
		if (ce.getSource() instanceof JEditorPane)
		{
			source = (JEditorPane) ce.getSource();
		}
		// Copy is allowed from either pane, cut only from the editable source pane.
		if (start != end)
		{
			ceditor.setCopyState(true);
			ceditor.setCutState(source == textArea);
		}
		else
		{
			ceditor.setCutState(false);
			ceditor.setCopyState(false);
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
		String name = m_broadcast.getHtmlPart();
		if (name == null || name.equals(""))
			return;
		String content = "";
		try
		{
			BulkEmailServerRemoteStream stream = m_server.getServerStream(name);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream), copy);
			content = new String(copy.toByteArray(), m_broadcast.getHtmlEncoding());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		textArea.setSource(content);
		textArea.setCaretPosition(0);
	}

	/**
	 * Shows the rendered HTML. The raw text goes to the rendered file (and the native browser);
	 * the Java preview gets it without style blocks, meta tags and self-closing slashes, which its
	 * HTML kit does not handle.
	 */
	public void setRenderedText(String text)
	{
		try
		{
			if (m_html_file != null)
			{
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_html_file), "UTF-8");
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
		renderedTextArea.setText(html);
		renderedTextArea.setCaretPosition(0);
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

	public void clear()
	{
		textArea.setText("");
	}

	/**
	 * A temp file with the current source, suitable for sending up to the server. It is rewritten
	 * on every call.
	 */
	public File getTempFile() throws Exception
	{
		if (m_temp_file == null)
		{
			m_temp_file = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), ".html");
			m_temp_file.deleteOnExit();
		}
		writeToFile(textArea, m_temp_file);
		textArea.refresh(); // force the parsing of variable tokens
		return m_temp_file;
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

	public ContentSourceEditorPane getEditorPane()
	{
		return textArea;
	}

	public JEditorPane getRenderedPane()
	{
		return renderedTextArea;
	}

	public void undo()
	{
		try
		{
			undo.undo();
			ceditor.setUndoState(undo.canUndo());
		}
		catch (Exception e)
		{
			// nothing left to undo
		}
	}

	public boolean canUndo()
	{
		return undo.canUndo();
	}

	public boolean canCut()
	{
		return textArea.hasFocus() && textArea.getSelectedText() != null;
	}

	public boolean canCopy()
	{
		if (textArea.hasFocus() && textArea.getSelectedText() != null)
			return true;
		return renderedTextArea.hasFocus() && renderedTextArea.getSelectedText() != null;
	}

	/**
	 * Paste is offered while the source pane has focus and the clipboard holds anything.
	 */
	public boolean canPaste()
	{
		if (textArea.hasFocus())
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents(null);
			return trans != null;
		}
		return false;
	}

	public UndoHandler getUndoHandler()
	{
		return undoHandler;
	}

	public void refresh()
	{
		textArea.refresh();
	}

	public void savePreferences()
	{
		ceditor.getPreferences().putInt("ce.html.splitwidth", splitPane.getDividerLocation());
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
			final String command = Message.format(ContentEditorActions.getEditorCommand(), f.getAbsolutePath());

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
									undoHandler.compoundStart();
									textArea.setText(text);
									undoHandler.compoundEnd();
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
