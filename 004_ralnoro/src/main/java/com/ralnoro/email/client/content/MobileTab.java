package com.ralnoro.email.client.content;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.undo.UndoManager;

/**
 * Handles the mobile (HTML) content of a multichannel broadcast: the source on the left and its
 * rendered preview on the right.
 */
public class MobileTab extends JPanel implements CaretListener, FocusListener
{
	private static final long serialVersionUID = 1L;

	private ContentSourceEditorPane textArea = null;

	private ContentOutputEditorPane renderedTextArea = null;

	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	private BulkEmailServer m_server = null;

	private BulkEmailBroadcast m_broadcast = null;

	private File m_temp_file = null;

	private File m_mobile_file = null;

	private UndoHandler undoHandler;

	private UndoManager undo = new UndoManager();

	private ContentEditor ceditor = null;

	/**
	 * Creates the tab and loads the broadcast's mobile part into the source pane.
	 */
	public MobileTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception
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

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(sp, BorderLayout.CENTER);
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(sp2, BorderLayout.CENTER);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(rightPanel);
		// The same key is written by savePreferences(); 425 when none is stored.
		splitPane.setDividerLocation(ceditor.getPreferences().getInt("ce.mobile.splitwidth", 425));
		splitPane.setOneTouchExpandable(true);

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, splitPane);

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
			m_mobile_file = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), ".html");
			m_mobile_file.deleteOnExit();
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
			ceditor.setPasteState(!renderedTextArea.hasFocus());
		}
	}

	public void focusGained(FocusEvent e)
	{
		if (e.getSource() == textArea)
		{
			ceditor.setPasteState(true);
		}
	}

	public void caretUpdate(CaretEvent ce)
	{
		// Copy is allowed from either pane, cut only from the editable source pane.
		if (ce.getDot() != ce.getMark())
		{
			ceditor.setCopyState(true);
			ceditor.setCutState(ce.getSource() == textArea);
		}
		else
		{
			ceditor.setCutState(false);
			ceditor.setCopyState(false);
		}
	}

	/**
	 * Loads the mobile part of the broadcast into the source editor.
	 */
	public void init() throws Exception
	{
		if (!(m_broadcast instanceof MultiChannelBroadcast))
			return;
		MultiChannelBroadcast mb = (MultiChannelBroadcast) m_broadcast;
		String name = mb.getMobilePart();
		if (name == null || name.equals(""))
			return;
		String content = "";
		try
		{
			BulkEmailServerRemoteStream stream = m_server.getServerStream(name);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream), copy);
			content = new String(copy.toByteArray(), mb.getMobileEncoding());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		textArea.setSource(content);
		textArea.setCaretPosition(0);
	}

	/**
	 * Shows the rendered mobile content. The raw text goes to the rendered file; the preview gets
	 * it without style blocks, meta tags and self-closing slashes, which its HTML kit does not
	 * handle.
	 */
	public void setRenderedText(String text)
	{
		try
		{
			if (m_mobile_file != null)
			{
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_mobile_file), "UTF-8");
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
	}

	/**
	 * A temp file with the current source, rewritten on every call.
	 */
	public File getTempFile() throws Exception
	{
		if (m_temp_file == null)
		{
			m_temp_file = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), ".html");
			m_temp_file.deleteOnExit();
		}
		ContentHtmlTab.writeToFile(textArea, m_temp_file);
		textArea.refresh(); // force the parsing of variable tokens
		return m_temp_file;
	}

	/**
	 * The file holding the mobile content last rendered, or null if it could not be created.
	 */
	public File getRenderedFile()
	{
		return m_mobile_file;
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

	public void refresh()
	{
		textArea.refresh();
	}

	public void savePreferences()
	{
		ceditor.getPreferences().putInt("ce.mobile.splitwidth", splitPane.getDividerLocation());
	}
}
