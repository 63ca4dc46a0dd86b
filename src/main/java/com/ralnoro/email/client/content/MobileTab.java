package com.ralnoro.email.client.content;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Handles the mobile (HTML) content of a multichannel broadcast: the source on the left and its
 * rendered preview on the right, in a text tab whose panes hold HTML. It is not itself a text tab,
 * so the tabber does not take it for one.
 */
public class MobileTab extends JPanel
{
	private static final long serialVersionUID = 1L;

	private MobileTextTab m_tab = null;

	private File m_mobile_file = null;

	/**
	 * Creates the tab and loads the broadcast's mobile part into the source pane.
	 */
	public MobileTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception
	{
		super();
		m_tab = new MobileTextTab(emailServer, broadcast, ce);
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, m_tab);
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

	/**
	 * The text tab of the mobile source: it loads the mobile part and offers paste whenever the
	 * source pane gets the focus.
	 */
	private static class MobileTextTab extends ContentTextTab
	{
		private static final long serialVersionUID = 1L;

		MobileTextTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception
		{
			super(emailServer, broadcast, ce, "text/html", "ce.mobile.splitwidth", ".html");
		}

		/**
		 * Loads the mobile part of the broadcast into the source editor.
		 */
		public void init() throws Exception
		{
			if (!(m_broadcast instanceof MultiChannelBroadcast))
				return;
			MultiChannelBroadcast mb = (MultiChannelBroadcast) m_broadcast;
			ContentHtmlTab.loadPart(textArea, m_server, mb.getMobilePart(), mb.getMobileEncoding());
		}

		public void focusGained(FocusEvent e)
		{
			if (e.getSource() == textArea)
			{
				ceditor.setPasteState(true);
			}
		}
	}

	/**
	 * Shows the rendered mobile content as the HTML tab shows its own.
	 */
	public void setRenderedText(String text)
	{
		ContentHtmlTab.showRendered(m_tab.getRenderedPane(), m_mobile_file, text);
	}

	/**
	 * A temp file with the current source, rewritten on every call.
	 */
	public File getTempFile() throws Exception
	{
		return m_tab.getTempFile();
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
		return m_tab.getEditorPane();
	}

	public JEditorPane getRenderedPane()
	{
		return m_tab.getRenderedPane();
	}

	public void undo()
	{
		m_tab.undo();
	}

	public boolean canUndo()
	{
		return m_tab.canUndo();
	}

	public boolean canCut()
	{
		return m_tab.canCut();
	}

	public boolean canCopy()
	{
		return m_tab.canCopy();
	}

	public boolean canPaste()
	{
		return m_tab.canPaste();
	}

	UndoHandler getUndoHandler()
	{
		return m_tab.getUndoHandler();
	}

	public void refresh()
	{
		m_tab.refresh();
	}

	public void savePreferences()
	{
		m_tab.savePreferences();
	}
}
