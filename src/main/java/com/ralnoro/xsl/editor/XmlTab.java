/*
 * Shows XML in a vertical split with an XMLPanel above an editable source pane, and fills both
 * from the main panel's XML after JTidy has reformatted it. Caret and focus events on the source
 * pane set the enabled state of copy, cut and paste on the shared XslEditor. Undo goes through an
 * UndoManager that the UndoHandler also holds. getTempFile writes the current text to a reusable
 * temp file. The split divider position is read from Preferences at construction and written back
 * by savePreferences.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.ExceptionDialog;
import com.ralnoro.xsl.editor.util.UndoHandler;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

import org.w3c.tidy.Tidy;

public class XmlTab extends JPanel implements CaretListener, FocusListener
{
	private static final long serialVersionUID = 1L;
	private SourceEditorPane textArea = null;
	private MainPanel mainPanel = null;
	private File m_temp_file = null;
	private UndoHandler undoHandler;
	/**
	 * The same manager is given to undoHandler and is read by undo() and canUndo().
	 */
	private UndoManager undo = new UndoManager();
	private XMLPanel m_xpanel = new XMLPanel();
	private XslEditor xe = null;
	private Preferences m_prefs = null;
	private JSplitPane m_splitter = null;

	/**
	 * The undo handler is paused before the empty source and the init() text are set and resumed
	 * only after loading. The caret, focus and popup listeners are attached after that.
	 */
	public XmlTab( MainPanel mainPanel )
	{
		this.mainPanel = mainPanel;
		this.xe = mainPanel.getXslEditor();
		m_prefs = mainPanel.getPreferences();
		this.textArea = new SourceEditorPane( mainPanel );
		undoHandler = new UndoHandler( undo, xe, textArea );

		undoHandler.pause();
		textArea.setUndoHandler( undoHandler );
		textArea.setEditable( mainPanel.getXmlEditable() );
		textArea.setSource( "" );
		JScrollPane sp = new JScrollPane( textArea );

		m_splitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT, m_xpanel, sp );
		// Restores the divider from "xml_divider_size", defaulting to 300 when no value is stored;
		// savePreferences writes the same key.
		m_splitter.setDividerLocation( m_prefs.getInt("xml_divider_size", 300) );

		setLayout( new BorderLayout() );
		add( "Center", m_splitter );
		init();
		undoHandler.resume();

		textArea.addCaretListener( this );
		textArea.addFocusListener( this );
		TextPanePopup tePopup = new TextPanePopup( textArea, mainPanel );
		textArea.addMouseListener( tePopup );
	}

	/**
	 * Sets paste to enabled when the source pane still holds focus, and to disabled when it does
	 * not.
	 */
	public void focusLost( FocusEvent e )
	{
		if( textArea.hasFocus() )
		{
			xe.setPasteState( true );
		}
		else
		{
			xe.setPasteState( false );
		}
	}

	/**
	 * Only focus gained by the source pane updates paste, and then only when canPaste finds
	 * clipboard contents.
	 */
	public void focusGained( FocusEvent e )
	{
		if( e.getSource() == textArea )
		{
			xe.setPasteState( canPaste() );
		}
	}

	/**
	 * Dot and mark differ only when there is a selection. Copy is enabled for any editor pane,
	 * while cut is enabled only for this text area, and only while it is editable.
	 */
	public void caretUpdate( CaretEvent ce )
	{
		JEditorPane source = null;

		int start = ce.getDot();
		int end = ce.getMark();

		// For a source that is not a JEditorPane, source stays null, so the cut branch below
		// disables cut.
		if( ce.getSource() instanceof JEditorPane )
		{
			source = (JEditorPane) ce.getSource();
		}

		if( start != end )
		{
			xe.setCopyState( true );
			if( source == textArea && textArea.isEditable() )
			{
				xe.setCutState( true );
			}
			else
			{
				xe.setCutState( false );
			}
		}
		else
		{
			xe.setCutState( false );
			xe.setCopyState( false );
		}

	}

	/**
	 * Creates the temp file on the first call and reuses it afterward, and marks it for deletion
	 * at JVM exit. Every call rewrites it with the pane's current text and then refreshes the
	 * pane.
	 */
	public File getTempFile() throws Exception
	{
		if( m_temp_file == null )
		{
			m_temp_file = File.createTempFile( "xe", ".xml" );
			m_temp_file.deleteOnExit();
		}

		writeToFile( textArea, m_temp_file );
		textArea.refresh();
		return m_temp_file;
	}

	/**
	 * Both views receive the same tidied string, and the caret goes to the start. If tidy fails,
	 * it has already posted a dialog and returns "", so both views end up empty. Other exceptions
	 * are only printed.
	 */
	public void init()
	{
		try
		{
			String xml = tidy( mainPanel.getXml() );
			textArea.setSource( xml );
			textArea.setCaretPosition( 0 );
			m_xpanel.setXml( xml );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void clear()
	{
		textArea.setText( "" );
	}

	/**
	 * Writes the whole document text as UTF-8 and replaces any earlier file content.
	 */
	protected static void writeToFile( JEditorPane pane, File f )
			throws Exception
	{
		OutputStreamWriter w = new OutputStreamWriter( new FileOutputStream( f ),
				"UTF-8" );
		PrintWriter out = new PrintWriter( w );
		Document doc = pane.getDocument();
		String text = doc.getText( 0, doc.getLength() );
		out.write( text );
		w.close();
		out.close();
	}

	public SourceEditorPane getEditorPane()
	{
		return textArea;
	}

	public void undo()
	{
		try
		{
			undo.undo();
			xe.setUndoState( undo.canUndo() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public boolean canUndo()
	{
		return undo.canUndo();
	}

	/**
	 * Requires both focus and a non-null selection; unlike caretUpdate, it does not check whether
	 * the pane is editable.
	 */
	public boolean canCut()
	{
		if( textArea.hasFocus() && textArea.getSelectedText() != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean canCopy()
	{
		if( textArea.hasFocus() && textArea.getSelectedText() != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True whenever the pane has focus and the system clipboard holds any contents, whatever their
	 * data flavor.
	 */
	public boolean canPaste()
	{
		if( textArea.hasFocus() )
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents( null );
			if( trans != null )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Does nothing unless the pane has focus and a selection.
	 */
	public void copy()
	{
		if( textArea.hasFocus() && textArea.getSelectedText() != null )
		{
			textArea.copy();
		}
	}

	/**
	 * Focus is requested so that the focus-dependent checks in canCopy and canCut can pass after
	 * the select-all.
	 */
	public void selectAll()
	{
		textArea.selectAll();
		textArea.requestFocus();
	}

	public void cut()
	{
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
	
	public void savePreferences()
	{
		m_prefs.putInt( "xml_divider_size", m_splitter.getDividerLocation() );
	}

	/**
	 * Encodes the string as UTF-8 bytes, has JTidy parse them as XML into a DOM, and sends parse
	 * messages to a throwaway stream. The DOM is then pretty-printed to a fresh buffer and decoded
	 * back as UTF-8. Output uses smart indentation with 10-space steps, wraps at 1000 columns and
	 * leaves non-ASCII characters raw. On any exception an exception dialog is posted and "" is
	 * returned.
	 */
	public String tidy( String xml )
	{
		try
		{
			Tidy tidy = new Tidy();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			OutputStreamWriter w = new OutputStreamWriter( outStream, "UTF-8" );
			PrintWriter out = new PrintWriter( w );
			out.print( xml );
			out.close();
			w.close();
			outStream.close();

			tidy.setXmlOut( true );
			tidy.setQuiet( true );
			tidy.setShowWarnings( false );			
			tidy.setInputEncoding( "UTF8" );
			tidy.setOutputEncoding( "UTF8" );
			tidy.setXmlTags( true );
			tidy.setSmartIndent( true );
			tidy.setSpaces( 10 );
			tidy.setHideEndTags( true );
			tidy.setWraplen( 1000 );
			tidy.setQuoteAmpersand( true );
			
			tidy.setRawOut( true );
			
			org.w3c.dom.Document doc = tidy.parseDOM( new ByteArrayInputStream(
					outStream.toByteArray() ), new ByteArrayOutputStream() );
			outStream = new ByteArrayOutputStream();
			tidy.pprint( doc, outStream );

			return getStreamString( new ByteArrayInputStream( outStream.toByteArray() ),
					"UTF-8" );
		}
		catch( Exception e )
		{
			ExceptionDialog.postExceptionDialog( this, e );
			return "";
		}
	}

	/**
	 * Reads the stream to the end and decodes the bytes with the given encoding. It returns null
	 * on any failure, including an unsupported encoding name. The stream is closed by copyStream.
	 */
	public static String getStreamString( InputStream in, String encoding )
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream( in, out );
			return new String( out.toByteArray(), encoding );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * The buffer size comes from the system property "buffer_size", or 20480 bytes when it is
	 * unset; a non-numeric value throws NumberFormatException to the caller. Bytes are copied
	 * until read returns -1. Errors inside the loop are printed and both streams are still closed,
	 * but an error on the first read propagates.
	 */
	public static void copyStream( InputStream in, OutputStream out )
			throws Exception
	{
		int i;
		int size = Integer.parseInt( System.getProperties()
				.getProperty( "buffer_size", "20480" ) );
		byte buffer[] = new byte[size];
		i = in.read( buffer );
		try
		{
			while( i != -1 )
			{
				out.write( buffer, 0, i );
				i = in.read( buffer );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		in.close();
		out.close();
	}
}
