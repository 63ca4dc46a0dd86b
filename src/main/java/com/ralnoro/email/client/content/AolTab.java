/*
 * Shows an editable AOL-format source pane beside a read-only HTML preview in a split pane, for
 * one broadcast loaded from the server. The constructor builds both panes and pauses the undo
 * handler. It loads the broadcast's AOL part through init and then resumes the handler.
 * setRenderedText writes given text to one temp file and shows an HTML-adjusted copy in the
 * preview. getTempFile writes the source pane's text to a second temp file for upload. Focus and
 * caret listeners keep the content editor's cut, copy and paste states matched to the focused pane
 * and its selection, and the divider position is kept in preferences under one key.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.aol.AolEncoder;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

/**
 * AOL formatter
 */
public class AolTab extends JPanel implements HyperlinkListener, CaretListener, FocusListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Editable source pane of type "text/x-aol"; cut, paste, undo and getTempFile work on this
	 * pane.
	 */
	private ContentSourceEditorPane textArea = null;

	private ContentEditor ceditor = null;

	/**
	 * Read-only HTML preview, filled only by setRenderedText.
	 */
	private com.ralnoro.email.client.content.ContentOutputEditorPane renderedTextArea = null;

	private JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );

	private BulkEmailServer m_server = null;

	/**
	 * May be null, in which case init loads nothing and the source pane stays empty.
	 */
	private BulkEmailBroadcast m_broadcast = null;

	/**
	 * Created lazily by the first getTempFile call and reused, being overwritten, on each later
	 * call.
	 */
	private File m_temp_file = null;

	/**
	 * Created in the constructor; stays null if creation fails, and then setRenderedText skips the
	 * file write and getRenderedFile returns null.
	 */
	private File m_aol_file = null;

	private UndoHandler undoHandler;

	/**
	 * Shared with undoHandler; undo() and canUndo() read it directly.
	 */
	private UndoManager undo = new UndoManager();
	
	/**
	 * Pane that last gained focus, set by focusGained and selectAll; while null, selectAll falls
	 * back to the source pane.
	 */
	private JEditorPane textAreaWithFocusLast = null;
	/**
	 * Creates a AolTab
	 * 
	 * @param emailServer Our Bulk Email Server Object
	 * @param broadcast The broadcast object that we got the message from
	 * @param ce ContentEditor to keep track of stuff
	 * @throws Exception
	 */
	public AolTab( BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception
	{
		super();

		textArea = new ContentSourceEditorPane("text/x-aol", ce);

		renderedTextArea = new ContentOutputEditorPane();
		
		m_broadcast = broadcast;
		m_server = emailServer;
		
		undoHandler = new UndoHandler(undo, ce, textArea);
		ceditor = ce;
		
		// Paused here and resumed only after setSource and init have filled the source pane.
		undoHandler.pause();
		textArea.setUndoHandler(undoHandler);
		textArea.setEditable( true );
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
        // Falls back to 425 when no value is stored under this key; savePreferences writes the
        // same key.
        splitPane.setDividerLocation(ceditor.getPreferences().getInt("ce.aol.splitwidth", 425));
		splitPane.setOneTouchExpandable(true);

		setLayout( new BorderLayout() );
		add( BorderLayout.CENTER, splitPane );

		renderedTextArea.addHyperlinkListener( this );

		// Exceptions from init propagate out of the constructor.
		init();
		
		undoHandler.resume();

		// Registered after init, so the caret move init makes does not reach caretUpdate.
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
			// Name is "bes_" plus the current time in milliseconds written in base 36; any failure
			// is swallowed and leaves m_aol_file null.
			m_aol_file = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), ".aol");
			m_aol_file.deleteOnExit();
		}
		catch (Exception e)
		{
			// nothing at all
		}
	}

	public void focusLost(FocusEvent e)
	{
		// Only reacts when the source pane loses focus: paste is disabled if focus went to the
		// preview and enabled for any other destination.
		if(e.getSource() == textArea)
		{
			if(renderedTextArea.hasFocus())
			{
				ceditor.setPasteState(false);
			}
			else
			{
				ceditor.setPasteState(true);
			}
		}
	}
	
	public void focusGained(FocusEvent e)
	{
		// Cast holds because this listener is only added to the two editor panes.
		textAreaWithFocusLast = (JEditorPane) e.getSource();
		if(e.getSource() == textArea)
		{
			ceditor.setPasteState(canPaste());
		}
	}
	
	public void caretUpdate(CaretEvent ce)
	{
		JEditorPane source = null;
		// Dot and mark differ when text is selected; e.g. dot 7, mark 3 selects four characters
		// and enables copy, while cut is enabled only in the source pane.
		int start = ce.getDot();
		int end = ce.getMark();
		if(ce.getSource() instanceof JEditorPane)
		{
			source = (JEditorPane)ce.getSource();
		}
		if(start != end)
		{
			ceditor.setCopyState(true);
			if(source == textArea)
			{
				ceditor.setCutState(true);
			}
			else
			{
				ceditor.setCutState(false);
			}
		}
		else
		{
			ceditor.setCutState(false);
			ceditor.setCopyState(false);
		}
	}
	
	/**
	 * Gets the actual, complete AOL file that was last displayed, or for which
	 * content was set.
	 * 
	 * If this file is modified, it will not be reflected in the associated broadcast
	 * until a new text/plain part is set (using this.setRenderedText)
	 * 
	 * @return the rendered AOL file, or null if it could not be created
	 */
	public File getRenderedFile()
	{
		return m_aol_file;
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		// ACTIVATED events are ignored; ENTERED shows the link URL in the status bar and EXITED
		// resets it to a single space.
		if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
		{
			if(e.getEventType() == HyperlinkEvent.EventType.ENTERED)
			{
				if(e.getURL() != null)
				{
					ceditor.setStatus(e.getURL().toString());
				}
			}
			else if(e.getEventType() == HyperlinkEvent.EventType.EXITED)
			{
				ceditor.setStatus(" ");
			}
		}
	}
	
	/**
	 * Get a temporary text file suitable for sending up to the server Not the file
	 * used for preview editing
	 */
	public File getTempFile() throws Exception
	{
		if ( m_temp_file == null )
		{
			m_temp_file = File.createTempFile( "bes_" + Long.toString( System.currentTimeMillis(), 36 ), ".aol" );
			m_temp_file.deleteOnExit();
		}

		// Do the write
		writeToFile( textArea, m_temp_file );
		
		textArea.refresh();
		
		return m_temp_file;
	}

	/**
	* Loads the AOL part of the broadcast into the source editor
	*/
	public void init() throws Exception
	{
		// With no broadcast or an empty AOL part name, the source pane keeps the empty text set by
		// the constructor.
		if ( m_broadcast == null )
			return;
			
		String name = m_broadcast.getAolPart();

		if ( name.equals( "" ) )
			return;

		String content = "";

		try
		{
			// The whole remote stream is copied into memory before it is decoded.
			BulkEmailServerRemoteStream stream = m_server.getServerStream( name );

			ByteArrayOutputStream copy = new ByteArrayOutputStream();

			BulkEmailUtils.copyStream( new BulkEmailServerStreamAdapter( stream ), copy );
			
			// The source is decoded with the broadcast's AOL encoding, while this class always
			// writes files as UTF-8. If the read fails, the trace is printed and the exception is
			// passed on to the caller.
			content = new String( copy.toByteArray(), m_broadcast.getAolEncoding() );
		}
		catch ( java.lang.Exception e )
		{
			e.printStackTrace();
			throw e;
		}

		textArea.setSource(content);
		// Moves the caret back to the start after the text is replaced.
		textArea.setCaretPosition(0);
	}
	
	/**
	 * The patterns turn escaped forms of a fixed tag list back into markup, in any letter case.
	 * Only bare tags match: "&lt;B&gt;" becomes "<b>", but "&lt;font size=2&gt;" stays escaped.
	 * Body tags are removed entirely. On any exception a dialog is shown and the input is returned
	 * unchanged.
	 */
	private String fixupHtml(String html)
	{
		try
		{
			StringBuffer htmlBuffer = new StringBuffer(html);
			// The tag patterns below run on the encoder's output, not on the raw input.
			htmlBuffer = com.ralnoro.email.aol.AolEncoder.encodeAolPreview(htmlBuffer);
			String buffer = htmlBuffer.toString();
			buffer = buffer.replaceAll("&lt;[bB][iI][gG]&gt;", "<big>");
			buffer = buffer.replaceAll("&lt;/[bB][iI][gG]&gt;", "</big>");
			buffer = buffer.replaceAll("&lt;[bB]&gt;", "<b>");
			buffer = buffer.replaceAll("&lt;/[bB]&gt;", "</b>");
			buffer = buffer.replaceAll("&lt;[bB][rR]&gt;", "<br>");
			buffer = buffer.replaceAll("&lt;[hH]1&gt;", "<h1>");
			buffer = buffer.replaceAll("&lt;/[hH]1&gt;", "</h1>");
			buffer = buffer.replaceAll("&lt;[hH]2&gt;", "<h2>");
			buffer = buffer.replaceAll("&lt;/[hH]2&gt;", "</h2>");
			buffer = buffer.replaceAll("&lt;[hH]3&gt;", "<h3>");
			buffer = buffer.replaceAll("&lt;/[hH]3&gt;", "</h3>");
			buffer = buffer.replaceAll("&lt;[iI]&gt;", "<i>");
			buffer = buffer.replaceAll("&lt;/[iI]&gt;", "</i>");
			buffer = buffer.replaceAll("&lt;[pP]&gt;", "<p>");
			buffer = buffer.replaceAll("&lt;/[pP]&gt;", "</p>");
			buffer = buffer.replaceAll("&lt;[sS][mM][aA][lL][lL]&gt;", "<small>");
			buffer = buffer.replaceAll("&lt;/[sS][mM][aA][lL][lL]&gt;", "</small>");
			buffer = buffer.replaceAll("&lt;[bB][oO][dD][yY]&gt;", "");
			buffer = buffer.replaceAll("&lt;/[bB][oO][dD][yY]&gt;", "");
			buffer = buffer.replaceAll("&lt;[fF][oO][nN][tT]&gt;", "<font>");
			buffer = buffer.replaceAll("&lt;/[fF][oO][nN][tT]&gt;", "</font>");
			buffer = buffer.replaceAll("&lt;[sS][tT][rR][oO][nN][gG]&gt;", "<strong>");
			buffer = buffer.replaceAll("&lt;/[sS][tT][rR][oO][nN][gG]&gt;", "</strong>");
			buffer = buffer.replaceAll("&lt;[sS][uU][bB]&gt;", "<sub>");
			buffer = buffer.replaceAll("&lt;/[sS][uU][bB]&gt;", "</sub>");
			buffer = buffer.replaceAll("&lt;[sS][uU][pP]&gt;", "<sup>");
			buffer = buffer.replaceAll("&lt;/[sS][uU][pP]&gt;", "</sup>");
			buffer = buffer.replaceAll("&lt;[uU]&gt;", "<u>");
			buffer = buffer.replaceAll("&lt;/[uU]&gt;", "</u>");
			buffer = buffer.replaceAll("&lt;[sS]&gt;", "<s>");
			buffer = buffer.replaceAll("&lt;/[sS]&gt;", "</s>");
			buffer = buffer.replaceAll("&lt;[pP][rR][eE]&gt;", "<pre>");
			buffer = buffer.replaceAll("&lt;/[pP][rR][eE]&gt;", "</pre>");
			return buffer.toString();
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
		return html;
	}
	
	public void setRenderedText( String text )
	{
		try
		{
			// Text goes to the file as UTF-8; a write failure is printed and the preview is still
			// updated.
			if (m_aol_file != null)
			{
				OutputStreamWriter w = new OutputStreamWriter( new FileOutputStream( m_aol_file ), "UTF-8" );
				PrintWriter out = new PrintWriter(w);
				out.write(text);
				w.close();
				out.close();
			}
		}
		catch (Exception fubar) 
		{ fubar.printStackTrace(); }
		// For STATIC broadcasts newlines are then turned into breaks, e.g. "a\nb" becomes
		// "a<br>b".
		String html = fixupHtml(text);
		// broadcast type 5: need to replace newline with brs...
		if (ceditor.getBroadcast().getType() == BulkEmailConstants.STATIC)
		{
			html = html.replaceAll("\n", "<br>");
		}
		renderedTextArea.setText( html );
		renderedTextArea.setCaretPosition(0);
	}
	
	public void clear()
	{
		// Only empties the source pane; the preview and both temp files are left as they are.
		textArea.setText("");
	}

	/**
	 * Simple function to write to file
	 */
	protected static void writeToFile( JEditorPane pane, File f ) throws Exception
	{
        // Overwrites the file with the pane's full document text, encoded as UTF-8.
        OutputStreamWriter w = new OutputStreamWriter( new FileOutputStream( f ), "UTF-8" );
        PrintWriter out = new PrintWriter(w);

		Document doc = pane.getDocument();
		String text = doc.getText( 0, doc.getLength() );
		
		out.write( text );

		w.close();
		out.close();
	}

	public ContentSourceEditorPane getEditorPane()
	{
		return textArea;
	}
	
	public PrintableEditorPane getRenderedPane()
	{
	    return renderedTextArea;
	}
	
	public void undo()
	{
		try
		{
			// UndoManager.undo throws when there is nothing to undo; the trace is printed and the
			// undo state is not updated.
			undo.undo();
			ceditor.setUndoState(undo.canUndo());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean canUndo()
	{
		return undo.canUndo();
	}
	
	public boolean canCut()
	{
		// Cut needs the source pane to have both focus and a selection; the preview is never a cut
		// source.
		if(textArea.hasFocus() && textArea.getSelectedText() != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean canCopy()
	{
		if(textArea.hasFocus() && textArea.getSelectedText() != null)
		{
			return true;
		}
		else if (renderedTextArea.hasFocus() && renderedTextArea.getSelectedText() != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean canPaste()
	{
		if(textArea.hasFocus())
		{
			// Any non-null clipboard contents count, whatever their data flavor.
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans  = clipboard.getContents(null);
			if(trans != null)
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	public void copy()
	{
		// Prefers the focused pane, then whichever pane has a selection, checking the source
		// first; if neither applies, nothing is copied.
		if(textArea.hasFocus())
		{
			textArea.copy();
		}
		else if(renderedTextArea.hasFocus())
		{
			renderedTextArea.copy();
		}
		else if(textArea.getSelectedText() != null)
		{
			textArea.copy();
		}
		else if (renderedTextArea.getSelectedText() != null)
		{
			renderedTextArea.copy();
		}
	}
	
	public void selectAll()
	{
		JEditorPane selectOnThisOne = null;
		if(textAreaWithFocusLast != null)
		{
			selectOnThisOne = textAreaWithFocusLast;
		}
		else
		{
			selectOnThisOne = textArea;
		}
		// Selects in the last-focused pane and gives it focus so the selection is visible.
		selectOnThisOne.selectAll();
		selectOnThisOne.requestFocus();
		textAreaWithFocusLast = selectOnThisOne;
	}
	
	public void cut()
	{
		// Cut and paste act on the source pane whichever pane has focus.
		textArea.cut();
	}
	
	public void paste()
	{
		textArea.paste();
	}

	protected UndoHandler getUndoHandler()
	{
		return undoHandler;
	}
	
	protected void refresh()
	{
		textArea.refresh();
	}

	/**
	 * Save preferences
	 */
	public void savePreferences()
	{
		// Stores the divider position that the constructor reads back on the next start.
		ceditor.getPreferences().putInt("ce.aol.splitwidth", splitPane.getDividerLocation());
	}
}
